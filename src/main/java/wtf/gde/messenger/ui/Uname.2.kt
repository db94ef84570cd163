package wtf.gde.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.delay

import org.json.JSONObject
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.b
import wtf.gde.messenger.s

// ─── Юзернейм как NFT ────────────────────────────────────────────────────────

@Composable
fun UnameShop(vm: AppVm, onClose: () -> Unit) {
    val s = remember { UnameState() }
    var text by remember { mutableStateOf("") }
    var hint by remember { mutableStateOf("") }
    var okName by remember { mutableStateOf("") }   // последний ЗАГРУЖЕННЫЙ
    var confirm by remember { mutableStateOf(false) }
    var detail by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) { s.load(vm) }

    LaunchedEffect(s.info) {
        // Prefills only an empty field, so later reloads of s.info never overwrite what the user
        // typed; a handle that is already an NFT is not offered.
        if (text.isEmpty() && s.handle.isNotBlank() && !s.handleNft) text = s.handle
    }

    // Онлайн-проверка с дебаунсом 300 мс. Сравнение по ТЕКУЩЕМУ тексту не даёт
    // ответу на "a" перезаписать ответ на "ab".
    LaunchedEffect(text) {
        // This is cleared before any check, so the claim button stays disabled until the current
        // text has been confirmed by the server.
        okName = ""
        val n = text.trim().removePrefix("@")
        if (n.isEmpty()) { hint = ""; return@LaunchedEffect }
        hint = "Проверяю…"
        // LaunchedEffect(text) restarts on every keystroke and cancels this delay, so a request
        // goes out only after typing pauses for 300 ms.
        delay(300)
        // The name is URL-encoded, so spaces, '&' or '@' inside it can't break the query string.
        vm.call("/api/mod/uname/check?n=${java.net.URLEncoder.encode(n, "UTF-8")}", null,
            { if (text.trim().removePrefix("@") == n) hint = it.ifBlank { "Занято" } }
        ) { j ->
            if (text.trim().removePrefix("@") != n) return@call
            if (j.b("ok")) {
                // The server's returned name is kept rather than the typed text, and that is the
                // name the claim sends.
                okName = j.s("name")
                val tier = TIER_NAMES[j.s("tier")].orEmpty()
                hint = if (j.b("own"))
                    "@$okName уже твой. Он станет NFT."
                else "@$okName свободно · $tier"
            } else hint = j.s("error").ifBlank { "Занято" }
        }
    }

    FullSheet("NFT-юзернеймы", onClose) {
        // Скроллится ЦЕЛИКОМ.
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text("Заклейми свой юзернейм за ${fmtN(s.price)} ${s.cur}, и он станет NFT: его " +
                "можно продавать на маркете и передавать. Свободное новое имя тоже можно заклеймить.",
                color = muted, fontSize = 14.sp)

            Text(if (s.handle.isNotBlank() && !s.handleNft)
                    "Юзернейм (твой сейчас: @${s.handle})"
                 else "Юзернейм", color = muted, fontSize = 13.sp)
            // Spaces are trimmed and the length is capped at 20 on every edit, before the check
            // runs.
            Field(text, { text = it.trim().take(20) },
                if (s.handle.isNotBlank() && !s.handleNft) s.handle
                else "например, vasya_77")
            if (hint.isNotBlank()) {
                Text(hint, color = if (okName.isNotEmpty()) green else muted, fontSize = 13.sp)
            }

            // A balance exactly equal to the price is enough: 500 against 500 passes.
            val canAfford = s.balance >= s.price
            val take = okName.isNotEmpty() && !s.busy && canAfford
            GBtn("Заклеймить · ${fmtN(s.price)} ${s.cur}",
                 enabled = take) { confirm = true }

            // Баланс показываем всегда.
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(card)
                .padding(14.dp)) {
                Text("На счёте", modifier = Modifier.weight(1f), color = muted, fontSize = 15.sp)
                Text("${fmtN(s.balance)} ${s.cur}", color = textMain, fontSize = 15.sp,
                     fontWeight = FontWeight.SemiBold)
            }

            Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                .background(card)) {
                Text("МОИ ЮЗЕРНЕЙМЫ · ${s.items.size}",
                    modifier = Modifier.padding(start = 14.dp, top = 14.dp, end = 14.dp, bottom = 6.dp),
                    color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                if (s.items.isEmpty()) Text("Пока пусто",
                    modifier = Modifier.padding(start = 14.dp, end = 14.dp, bottom = 14.dp),
                    color = dim, fontSize = 14.sp)
                s.items.forEach { u ->
                    Row(Modifier.fillMaxWidth().clickable { detail = u.name }
                        .padding(horizontal = 14.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        UnameText(u.name, u.tier, 16.sp)
                        GiftChip(TIER_NAMES[u.tier].orEmpty(), tierColor(u.tier))
                        Spacer(Modifier.weight(1f))
                        if (u.sale > 0) Text("${fmtN(u.sale)} ${s.cur}", color = warn,
                            fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        else if (u.active) Text("в профиле", color = green, fontSize = 13.sp)
                        Ico("chv", 14.dp, dim)
                    }
                }
                Spacer(Modifier.height(4.dp))
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    if (confirm) {
        ConfirmDialog("Заклеймить @$okName за ${fmtN(s.price)} ${s.cur}?", "Заклеймить",
            { confirm = false }) {
            confirm = false
            unameShopConfirm(s, vm, okName, { okName = it },
                { text = it }, { hint = it }, { detail = it })
        }
    }

    detail?.let { d ->
        UnameDetail(vm, s, d) { detail = null }
    }
}

// Клейм имени, одобренного проверкой; после успеха открывает его карточку.
private fun unameShopConfirm(s: UnameState, vm: AppVm, name: String,
                             setOkName: (String) -> Unit, setText: (String) -> Unit,
                             setHint: (String) -> Unit, setDetail: (String?) -> Unit) {
    // This guards against a second claim while a load is running, or a claim with no confirmed
    // name.
    if (s.busy || name.isEmpty()) return
    vm.call("/api/mod/uname/buy", JSONObject().put("name", name).put("currency", s.cur),
        { setHint(it) }) {
        // Clearing the text and okName disables the button at once, so the same name can't be
        // claimed twice; the card opens after the reload is started.
        setText(""); setOkName(""); setHint("")
        s.load(vm)
        setDetail(name)
    }
}

// Страница деталей — такой же полноэкранный модал, что и подарок.
@Composable
fun UnameDetail(vm: AppVm, s: UnameState, name: String, onClose: () -> Unit) {
    // The page looks the name up in the current items on every composition; if it is gone (sold,
    // transferred, or not yet loaded), it closes itself.
    val u = s.items.find { it.name == name }
    if (u == null) { onClose(); return }
    val staged = s.stagedKind == s.KUNAME && s.stagedTarget == u.name
    var price by remember { mutableStateOf("") }
    // This is keyed on the name, so recompositions don't overwrite the user's edits; an unlisted
    // name starts at its market price.
    LaunchedEffect(u.name) {
        // Если имя не на продаже — подставляем рыночную цену.
        price = if (u.sale > 0) u.sale.toString() else u.market.toString()
    }
    // Empty input, or digits beyond the Long range, parse to 0, which fails hasPrice; the field
    // accepts digits only, so n is never negative.
    val n = price.trim().toLongOrNull() ?: 0L
    val hasPrice = n >= 1L
    // The upper limit comes from s.maxSale, not from the placeholder text.
    val overMax = n > s.maxSale
    val currency = s.cur
    // This is Unix time in seconds.
    val now = System.currentTimeMillis() / 1000

    val ds = remember { GiftDetailState() }
    // This is reassigned on every composition, so the remembered state always points at the
    // current item.
    ds.uname = u

    // Стикер — как у подарка; иначе — карточка с текстом.
    val art = @Composable { modifier: Modifier ->
        val sl = unameSticker()
        if (sl != null) {
            Box(modifier.fillMaxWidth().height(190.dp), contentAlignment = Alignment.Center) {
                SafeLottie(sl, Modifier.size(170.dp), playing = true)
            }
        } else {
            Box(modifier.fillMaxWidth().height(190.dp)
                .background(Brush.horizontalGradient(listOf(Color(0xFF3D3050), Color(0xFF2A2538))),
                    RoundedCornerShape(18.dp)),
                contentAlignment = Alignment.Center) {
                UnameText(u.name, u.tier, 50.sp)
            }
        }
    }
    // Заголовок страницы — имя в стиле своего тира и чип тира.
    val title = @Composable { modifier: Modifier ->
        Column(modifier, horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            UnameText(u.name, u.tier, 26.sp)
            GiftChip(TIER_NAMES[u.tier].orEmpty(), tierColor(u.tier))
        }
    }
    val body = @Composable { modifier: Modifier ->
        Column(modifier, verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start) {
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(card)
                .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // A negative mintedBy marks a name that no one holds yet; it is shown as mintable
                // from the market.
                Text(if (u.mintedBy < 0) "Минт" else "Владелец",
                    modifier = Modifier.weight(1f), color = muted, fontSize = 15.sp)
                Text(if (u.mintedBy < 0) "маркет" else s.prof(u.mintedBy).name,
                    color = textMain, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }

            // Секция продажи.
            val shownForSale = s.gmForSale(u)
            // The sale section shows for the owner, or for anyone while any name is staged.
            val showSale = shownForSale && (s.gmMine(u) || s.stagedKind == s.KUNAME)
            // This is listed by someone else, so the buy button is shown instead.
            val onSale = shownForSale && !s.gmMine(u)
            if (showSale) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(if (u.sale > 0) "На продаже · ${fmtN(u.sale)} ${s.cur}"
                         else "Поставить на продажу",
                        modifier = Modifier.weight(1f),
                        color = if (u.sale > 0) warn else textMain, fontSize = 16.sp,
                        fontWeight = FontWeight.Bold)
                    if (u.sale > 0) Chip("Снять", small = true, color = warn) { s.delist(vm) }
                }
                Field(price, { price = it.filter { c -> c.isDigit() } },
                    placeholder = "Цена в ${s.cur}, 1–999 999")
                GBtn("Продать NFT · ${fmtN(n)} ${s.cur}", icon = null,
                    enabled = hasPrice && !overMax) {
                    u.sale = n
                    s.sell(u.name, n)
                    onClose()
                }
            }

            if (u.mintedBy < 0 || onSale) {
                GBtn("Купить · ${fmtN(s.maxSale)} ${s.cur}", icon = null) {
                    // confirmUnameBuy takes no name, so the target has to be staged first;
                    // swapping these two lines would buy whatever was staged before.
                    s.stage(0, 0, 0, s.KUNAME, u.name, ver = 0)
                    s.confirmUnameBuy(vm)
                    onClose()
                }
            }
            if (s.gmMine(u) && !staged) {
                GBtn("Передать", icon = null) {
                    s.stage(toId = 0, gid = 0, numId = 0, kind = s.KUNAME, target = u.name)
                    onClose()
                }
            }
            if (staged) {
                GBtn("Выбрать получателя", icon = null) {
                    s.stage(toId = 0, gid = 0, numId = 0, kind = s.KUNAME, target = u.name)
                    onClose()
                }
                GBtn("Снять", icon = null) {
                    // An empty kind and target clear the staging, so staged turns false and the
                    // transfer button returns.
                    s.stage(toId = 0, gid = 0, numId = 0, kind = "", target = "")
                }
            }
        }
    }

    GiftDetailPage(s, ds, currency, now, onClose,
        title = title, body = body, preview = art, historyAxis = "name",
        facts = unamePalaceFacts(u),
        actions = emptyList(), compactActions = true)
}

private fun unamePalaceFacts(u: UnameItem): List<Pair<String, String>> = buildList {
    add("Тир" to "${tierChar(u.tier)} ${TIER_NAMES[u.tier].orEmpty()}")
    add("Cost" to "каждый T")
    if (u.vow.isNotBlank()) add("Обет" to u.vow)
}
