package wtf.gde.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.i
import wtf.gde.messenger.s

@Composable
fun AnonShop(vm: AppVm, onClose: () -> Unit) {
    // The remembered state lives as long as this sheet stays composed. Reopening it starts fresh
    // and reloads.
    val state = remember { AnonState() }
    val reveal = remember { mutableStateOf<String?>(null) }
    val detail = remember { mutableStateOf<String?>(null) }
    val market = remember { mutableStateOf(false) }
    val buy    = remember { mutableStateOf<JSONObject?>(null) }
    // The Unit key makes the load run once when the sheet enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { state.load(vm) }
    FullSheet("Анонимные номера", onClose) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp),
               verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // ── Номер в профиле ──
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(card)
                    .padding(horizontal = 14.dp, vertical = 24.dp),
                   horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                val a = state.active
                if (a != null) {
                    AnonText(a.fmt, a.tier, 32.sp)
                    // A tier missing from TIER_NAMES gives a chip with an empty label rather than
                    // failing.
                    GiftChip(TIER_NAMES[a.tier] ?: "", tierColor(a.tier))
                    Text("показывается в профиле", color = dim, fontSize = 13.sp)
                } else {
                    // This tells apart owning nothing from owning numbers with none chosen for the
                    // profile.
                    Text(if (state.items.isEmpty()) "У тебя пока нет номеров" else "В профиле номер не выбран", color = muted, fontSize = 16.sp)
                }
            }
            Text("Выбери номер из каталога: цена зависит от редкости. Список держится 15 минут, потом его можно обновить. В профиле показывается один номер, остальные можно продавать на маркете или дарить.",
                color = muted, fontSize = 14.sp)

            // ── Каталог (offers) ──
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(card)) {
                // The prefix suffix is added only when prefixes is non-blank, so the title never
                // ends in a bare separator.
                val title = "КАТАЛОГ" + (if (state.prefixes.isNotBlank()) " · " + state.prefixes else "")
                Text(title, color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                     modifier = Modifier.padding(start = 14.dp, end = 14.dp, top = 14.dp, bottom = 6.dp))
                // A null info means the catalog has not loaded yet. An empty offer list after
                // loading shows no placeholder.
                if (state.info == null) Text("Загрузка…", color = dim, fontSize = 14.sp, modifier = Modifier.padding(start = 14.dp, end = 14.dp, bottom = 14.dp))
                state.offers.forEach { o ->
                    val tier = o.s("tier").ifBlank { "common" }
                    val price = o.i("price")
                    val canBuy = state.balance >= price && !state.busy
                    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            AnonText(o.s("fmt"), tier, 16.sp)
                            GiftChip(TIER_NAMES[tier] ?: "", tierColor(tier))
                        }
                        Text(fmtN(price) + " " + state.cur, color = if (state.balance >= price) warn else dim,
                             fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text("Купить", color = if (canBuy) Color.White else dim, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                              modifier = Modifier.clip(RoundedCornerShape(50)).background(if (canBuy) blue else card2)
                                  .clickable(enabled = canBuy) { buy.value = o }.padding(horizontal = 14.dp, vertical = 8.dp))
                    }
                }
                Spacer(Modifier.height(4.dp))
            }
            // ── Обновить каталог ──
            GBtn("Обновить список", null, 1, !state.busy && state.info != null) {
                state.post(vm, "/api/mod/anum/refresh", JSONObject())
            }
            // ── Маркет (торговая площадка) ──
            GBtn("Маркет номеров", null, 1) { market.value = true }
            // ── Баланс ──
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(card).padding(14.dp)) {
                Text("На счёте", color = muted, fontSize = 15.sp, modifier = Modifier.weight(1f))
                Text(fmtN(state.balance) + " " + state.cur, color = textMain, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
            // ── Мои номера ──
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(card)) {
                Text("МОИ НОМЕРА · ${state.items.size}", color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                     modifier = Modifier.padding(start = 14.dp, end = 14.dp, top = 14.dp, bottom = 6.dp))
                if (state.items.isEmpty()) Text("Пока пусто", color = dim, fontSize = 14.sp, modifier = Modifier.padding(start = 14.dp, end = 14.dp, bottom = 14.dp))
                state.items.forEach { x ->
                    Row(Modifier.fillMaxWidth().clickable { detail.value = x.num }.padding(horizontal = 14.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        AnonText(x.fmt, x.tier, 16.sp)
                        GiftChip(TIER_NAMES[x.tier] ?: "", tierColor(x.tier))
                        Spacer(Modifier.weight(1f))
                        // A number put up for sale shows its asking price instead of the "in
                        // profile" label, even when it is also the active one.
                        if (x.sale > 0) Text(fmtN(x.sale) + " " + state.cur, color = warn, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        else if (x.active) Text("в профиле", color = green, fontSize = 13.sp)
                        Ico("chv", 14.dp, dim)
                    }
                }
                Spacer(Modifier.height(4.dp))
            }
            Spacer(Modifier.height(24.dp))
        }
    }
    // ── модальки ──
    buy.value?.let { o ->
        val title = "Купить номер " + o.s("fmt") + " за " + fmtN(o.i("price")) + " " + state.cur + "?"
        // Cancelling only clears the pending offer. Nothing is sent.
        ConfirmDialog(title, "Купить", { buy.value = null }) {
            buy.value = null
            // Only the offer's price is sent, not its number. The dialog is closed first, so it
            // does not stay open while the request runs.
            state.post(vm, "/api/mod/anum/buy", JSONObject().put("price", o.i("price")))
        }
    }
    reveal.value?.let { txt -> AnonReveal(vm, state, txt, "Новый номер", false) { reveal.value = null } }
    detail.value?.let { num -> AnonDetail(vm, state, num) { detail.value = null } }
    // Closing the market reloads everything, because trades there can change the balance and the
    // owned numbers.
    if (market.value) AnonMarket(vm, state) {
        market.value = false
        state.load(vm)
    }
}
