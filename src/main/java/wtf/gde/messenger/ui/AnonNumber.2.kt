package wtf.gde.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import wtf.gde.messenger.AnonNum
import wtf.gde.messenger.AppVm

// ---- анонимный номер: «321#0312» — основная часть крупно, хвост приглушённо ----

@Composable
fun AnonBlock(vm: AppVm, anon: AnonNum?, own: Boolean, onChanged: () -> Unit) {
    var shop by remember { mutableStateOf(false) }
    // The state is remembered before this early return, so the composition slot stays in the same
    // place whether or not the block is shown.
    if (!own) return
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(card).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("АНОНИМНЫЙ НОМЕР", color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        if (anon != null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                AnonText(anon.fmt, anon.tier, 22.sp)
                // A tier missing from TIER_NAMES gives an empty chip label.
                GiftChip(TIER_NAMES[anon.tier] ?: "", tierColor(anon.tier))
            }
        } else {
            Text("Номер выбирается из каталога: бывают короткие и красивые. Номера можно продавать и передавать.",
                color = muted, fontSize = 14.sp)
        }
        if (own) GBtn("Мои номера и маркет", small = 1, onClick = { shop = true })
    }
    // Closing the sheet also calls onChanged, so the caller can refresh the number shown in the
    // block.
    if (shop) AnonShop(vm, onClose = { shop = false; onChanged() })
}

/** Мои номера + маркет + каталог. */
@Composable fun AnonShop(vm: AppVm, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    var tab by remember { mutableStateOf("mine") }  // mine | market | buy
    var mine by remember { mutableStateOf<List<AnonNum>>(emptyList()) }
    var market by remember { mutableStateOf<List<AnonNum>>(emptyList()) }
    var catalog by remember { mutableStateOf<List<AnonNum>>(emptyList()) }
    var set by remember { mutableStateOf("short") }
    var panel by remember { mutableStateOf<AnonNum?>(null) }     // выставление на продажу / подарок

    // The owned list loads first. The market and catalog then load in their own child coroutines,
    // so one slow request doesn't hold up the others. The catalog request uses whichever set is
    // current at that moment.
    fun load() { scope.launch {
        mine = vm.eng.anonMine(); scope.launch { market = vm.eng.anonMarket() }
        scope.launch { catalog = vm.eng.anonCatalog(set) }
    } }
    // Keyed on set: switching the short/premium/standard chip cancels any pending catalog request
    // and fetches the new one.
    LaunchedEffect(set) { catalog = vm.eng.anonCatalog(set) }
    // The Unit key makes the full reload run only once, when the sheet enters composition.
    LaunchedEffect(Unit) { load() }

    GSheet("Номера", ok = onClose, okText = "Готово") {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            AnonChip("Мои", tab == "mine") { tab = "mine" }
            AnonChip("Маркет", tab == "market") { tab = "market" }
            AnonChip("Купить", tab == "buy") { tab = "buy" }
        }
        when (tab) {
            "mine" -> {
                if (mine.isEmpty()) GEmpty("Сами подчеркнуты — это вы.", "Покупать: вкладка «Купить». У любого из ваших номеров можно попробовать автовыбор из популярных мест — чтобы красиво и понятно.")
                // The Int overload of RoundedCornerShape takes a percentage of the size, not dp.
                mine.forEach { n -> Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14)).background(card).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    AnonText(n.fmt, n.tier, 16.sp)
                    if (n.listable) Text("  •  в маркете", color = blue, fontSize = 11.sp)
                    Spacer(Modifier.weight(1f))
                    GBtn("Продать/подарить", small = 2, won = true) { panel = n }
                } }
            }
            "market" -> {
                if (market.isEmpty()) GEmpty("Пока тихо.", "Тут выставляют на продажу свои свободные номера.")
                market.forEach { n ->
                    val mine2 = n.owner == vm.profile?.login
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14)).background(card).padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        AnonText(n.fmt, n.tier, 16.sp)
                        Text("  •  ${TIER_NAMES[n.tier]}", color = muted, fontSize = 11.sp)
                        Spacer(Modifier.weight(1f))
                        if (mine2) GBtn("Снять", small = 2) { scope.launch { vm.eng.anonDelist(n.number); ok(vm, "Снял"); load() } }
                        else GBtn("Купить за A${n.price}", small = 2, won = true) { scope.launch { vm.eng.anonBuy(n.number); ok(vm, "Куплено ${n.fmt}"); load() } }
                    }
                }
            }
            else -> {  // buy
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf("short" to "короткие", "premium" to "премиум", "standard" to "обычные").forEach { (k, v) ->
                        AnonChip(v, set == k) { set = k }
                    }
                }
                catalog.forEach { n ->
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14)).background(card).padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            AnonText(n.fmt, n.tier, 16.sp)
                            Text(TIER_NAMES[n.tier] ?: "", color = muted, fontSize = 11.sp)
                        }
                        GBtn("Подарить", small = 2) { panel = n }
                        Spacer(Modifier.width(4.dp))
                        GBtn("A${n.price}", small = 2, won = true) { scope.launch { vm.eng.anonList(n.number, 0); ok(vm, "Куплено ${n.fmt}"); load() } }
                    }
                }
            }
        }
        panel?.let { n ->
            GSheet("Что с номером ${n.fmt}?", ok = { panel = null }, okText = "Готово") {
                GBtn("Выставить на маркет", won = true) {
                    // The default price is 10 plus half the catalog price. For example, a price of
                    // 100 gives 60.
                    val p = 10 + (n.price / 2)   // грубый дефолт
                    scope.launch { vm.eng.anonList(n.number, p); ok(vm, "На маркете за A$p"); panel = null; load() }
                }
                GBtn("Подарить пользователю…") { ok(vm, "Открой профиль и нажми «подарить номер»") }
            }
        }
    }
}

@Composable private fun AnonChip(text: String, on: Boolean, onClick: () -> Unit) {
    Text(text, fontSize = 13.sp, color = if (on) Color.White else muted, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(if (on) blue else card2)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 7.dp))
}

/** Номер «A<номер>#<хвост>»: не-standard — крупно жирным, хвост мельче и приглушённо. */
@Composable
fun AnonText(fmt: String, tier: String, size: androidx.compose.ui.unit.TextUnit) {
    // Only one leading "A" is stripped, and "A" is added back below, so the output has exactly one
    // prefix. For example, "A321#0312" gives big "321" and tail "#0312". With no '#', the tail is
    // empty and the whole number is big.
    val clean = fmt.removePrefix("A")
    val big: String; val tail: String
    if ('#' in clean) { big = clean.substringBefore('#'); tail = "#" + clean.substringAfter('#') }
    else { big = clean; tail = "" }
    // A standard number is drawn in one plain style, tail included.
    if (tier == "standard") {
        Text("A$clean", color = Color.White, fontSize = size, fontWeight = FontWeight.SemiBold)
    } else {
        Text(buildAnnotatedString {
            append("A" + big)
            if (tail.isNotEmpty()) {
                // The tail is drawn at 70% size and 55% opacity. At 22.sp that comes to 15.4.sp.
                pushStyle(SpanStyle(color = Color.White.copy(alpha = 0.55f), fontSize = size * 0.7f))
                append(tail); pop()
            }
        }, fontSize = size, fontWeight = FontWeight.Bold)
    }
}
