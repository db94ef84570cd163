/*
 * Compose screens for NFT usernames: drawing a name by tier, a shop that checks and claims a name,
 * a market lot screen, and a profile block that lists a user's handles and anonymous number. Each
 * screen keeps its own UnameState, filled by load(vm) inside a LaunchedEffect. Actions go to
 * /api/mod/uname endpoints through vm.call or UnameState.post with JSON bodies. UnameShop keeps
 * the typed text, hint, checked name and dialog flags as local state and passes setters to
 * unameShopConfirm, so a successful claim can reset them. Sub-screens get an onChanged callback so
 * the parent can reload after a change.
 */
package wtf.gde.messenger.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.json.JSONObject
import wtf.gde.messenger.AnonNum
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.Profile
import wtf.gde.messenger.b
import wtf.gde.messenger.s

@Composable
fun UnameText(name: String, tier: String, size: TextUnit = 16.sp) {
    val style = TextStyle(fontSize = size, fontWeight = FontWeight.ExtraBold)
    // "myth" gets a green-to-yellow gradient brush instead of a flat colour, "common" uses the
    // main text colour, and every other tier string, unknown ones included, goes through
    // tierColor.
    when (tier) {
        "myth" -> Text("@$name", style = style.copy(brush = Brush.horizontalGradient(listOf(Color(0xFF7DFFB0), Color(0xFFFFD662)))))
        "common" -> Text("@$name", style = style.copy(color = TextMain))
        else -> Text("@$name", style = style.copy(color = tierColor(tier)))
    }
}

/**
 * A small "NFT" pill with a violet-to-blue gradient, fully rounded through the 50 percent corner
 * shape.
 */
@Composable
fun NftBadge() {
    Text(
        "NFT",
        color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold,
        modifier = Modifier.clip(RoundedCornerShape(50))
            .background(Brush.horizontalGradient(listOf(Color(0xFF7C5CFF), Color(0xFF2FB5FF))))
            .padding(horizontal = 6.dp, vertical = 2.dp)
    )
}

// ─── Юзернейм как NFT ────────────────────────────────────────────────────────

@Composable
fun UnameShop(vm: AppVm, onClose: () -> Unit) {
    // The state is remembered for the sheet's lifetime, so the load in the first LaunchedEffect
    // runs once per opening and not on every recomposition.
    val s = remember { UnameState() }
    var text by remember { mutableStateOf("") }
    var hint by remember { mutableStateOf("") }
    // Set only when the server approves the exact current name, and cleared on each keystroke, so
    // the claim button can never act on a name that was not checked.
    var okName by remember { mutableStateOf("") }   // последний ЗАГРУЖЕННЫЙ
    var confirm by remember { mutableStateOf(false) }
    // Non-null while a username's detail card is open. It is set by tapping an owned name or by a
    // successful claim.
    var detail by remember { mutableStateOf<String?>(null) }
    // The market lot currently opened from the lots list, or null.
    var lot by remember { mutableStateOf<UnameItem?>(null) }

    LaunchedEffect(Unit) { s.load(vm) }

    // Runs again whenever the loaded info changes. It pre-fills the field with the current handle
    // only if the field is still empty and that handle is not yet an NFT, so typed text is never
    // overwritten.
    LaunchedEffect(s.info) {
        if (text.isEmpty() && s.handle.isNotBlank() && !s.handleNft) text = s.handle
    }

    // Онлайн-проверка с дебаунсом 300 мс. Сравнение по ТЕКУЩЕМУ тексту не даёт
    // ответу на "a" перезаписать ответ на "ab".
    LaunchedEffect(text) {
        // Any edit first revokes the previous approval. This keeps the button disabled until the
        // new text has its own positive reply.
        okName = ""
        // The server gets the bare name: " @vasya " becomes "vasya". An input made only of "@" or
        // spaces gives an empty name, which clears the hint without a request.
        val n = text.trim().removePrefix("@")
        if (n.isEmpty()) { hint = ""; return@LaunchedEffect }
        hint = "Проверяю…"
        // LaunchedEffect restarts whenever text changes, which cancels this delay. A request is
        // therefore sent only after 300 ms without typing.
        delay(300)
        vm.call("/api/mod/uname/check?n=${java.net.URLEncoder.encode(n, "UTF-8")}", null,
            { if (text.trim().removePrefix("@") == n) hint = it.ifBlank { "Занято" } }
        ) { j ->
            if (text.trim().removePrefix("@") != n) return@call
            // On an approved reply the staged name comes from the server, not from the field. The
            // hint says whether the name is already owned, which turns it into an NFT, or is free
            // with its tier label.
            if (j.b("ok")) {
                okName = j.s("name")
                // An unknown tier key gives an empty label, not null.
                val tier = TIER_NAMES[j.s("tier")].orEmpty()
                hint = if (j.b("own"))
                    "@$okName уже твой. Он станет NFT."
                else "@$okName свободно · $tier"
            } else hint = j.s("error").ifBlank { "Занято" }
        }
    }

    // All content sits in one vertical scroll inside the full-height sheet, so the lists below can
    // grow without a nested scroll.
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
            // The input is trimmed and cut to 20 characters, counting a leading "@". With the
            // prefix, at most 19 name characters remain.
            Field(text, { text = it.trim().take(20) },
                if (s.handle.isNotBlank() && !s.handleNft) s.handle
                else "например, vasya_77")
            if (hint.isNotBlank()) {
                // Green is used only when a name is approved. Progress text and errors stay muted.
                Text(hint, color = if (okName.isNotEmpty()) green else muted, fontSize = 13.sp)
            }

            // An equal balance is enough: a balance of 100 and a price of 100 allow the claim.
            val canAfford = s.balance >= s.price
            // The claim needs all three: an approved name, no request in flight, and enough money.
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
                // The header always shows the count, including zero, and the empty-state line
                // appears under it.
                Text("МОИ ЮЗЕРНЕЙМЫ · ${s.items.size}",
                    modifier = Modifier.padding(start = 14.dp, top = 14.dp, end = 14.dp, bottom = 6.dp),
                    color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                if (s.items.isEmpty()) Text("Пока пусто",
                    modifier = Modifier.padding(start = 14.dp, end = 14.dp, bottom = 14.dp),
                    color = dim, fontSize = 14.sp)
                // Tapping an owned name opens its detail card by name.
                s.items.forEach { u ->
                    Row(Modifier.fillMaxWidth().clickable { detail = u.name }
                        .padding(horizontal = 14.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        UnameText(u.name, u.tier, 16.sp)
                        GiftChip(TIER_NAMES[u.tier].orEmpty(), tierColor(u.tier))
                        Spacer(Modifier.weight(1f))
                        // A positive sale price means the name is listed, and that takes
                        // precedence over showing it as the active profile name.
                        if (u.sale > 0) Text("${fmtN(u.sale)} ${s.cur}", color = warn,
                            fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        else if (u.active) Text("в профиле", color = green, fontSize = 13.sp)
                        Ico("chv", 14.dp, dim)
                    }
                }
                Spacer(Modifier.height(4.dp))
            }
            // The lots card is drawn only when there is at least one lot.
            if (s.lots.isNotEmpty()) Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(card)) {
                Text("ЛОТЫ · ${s.lots.size}", Modifier.padding(start = 14.dp, top = 14.dp, end = 14.dp, bottom = 6.dp),
                    color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                s.lots.forEach { u ->
                    Row(Modifier.fillMaxWidth().clickable { lot = u }.padding(horizontal = 14.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        UnameText(u.name, u.tier, 16.sp)
                        Text(u.sellerNick, Modifier.weight(1f), color = muted, fontSize = 13.sp, maxLines = 1)
                        Text("${fmtN(u.sale)} ${s.cur}", color = warn, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
                Spacer(Modifier.height(4.dp))
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    // After the lot screen changes something, the shop reloads its own state so balance, owned
    // names and lots are fresh.
    lot?.let { x -> UnameLot(vm, x, { lot = null }) { s.load(vm) } }

    if (confirm) {
        // The dialog text uses okName and price as they are now. Editing the field while the
        // dialog is open would clear okName.
        ConfirmDialog("Заклеймить @$okName за ${fmtN(s.price)} ${s.cur}?", "Заклеймить",
            { confirm = false }) {
            // The dialog is hidden before the request, so a second confirm tap cannot start a
            // second call.
            confirm = false
            unameShopConfirm(s, vm, okName, { okName = it },
                { text = it }, { hint = it }, { detail = it })
        }
    }

    // A detail card opens over the shop using the shop's own state, not a fresh load.
    detail?.let { d ->
        UnameDetail(vm, s, d) { detail = null }
    }
}

// Клейм имени, одобренного проверкой; после успеха открывает его карточку.
private fun unameShopConfirm(s: UnameState, vm: AppVm, name: String,
                             setOkName: (String) -> Unit, setText: (String) -> Unit,
                             setHint: (String) -> Unit, setDetail: (String?) -> Unit) {
    // The busy flag and an empty name both stop the call before any request.
    if (s.busy || name.isEmpty()) return
    // The request carries the shop's currency. Failures only replace the hint, leaving the field
    // and okName as they were.
    vm.call("/api/mod/uname/buy", JSONObject().put("name", name).put("currency", s.cur),
        { setHint(it) }) {
        // Clearing the text and okName disables the button at once, so the same name can't be
        // claimed twice; the reply holds the names with the new one, and its card opens.
        setText(""); setOkName(""); setHint("")
        // The reply is applied straight into the shared state, so the new name shows in the list
        // without reloading the shop. reloadMe then refreshes the user data held by the view
        // model.
        s.apply(it)
        vm.reloadMe()
        setDetail(name)
    }
}



/** Read the name the user typed. */
private fun readText(text: MutableState<String>): String = text.value

/** Store a new value in the name field. */
private fun writeText(text: MutableState<String>, value: String) { text.value = value }

/** Read the hint shown for the name field. */
private fun readHint(hint: MutableState<String>): String = hint.value

/** Store a new hint for the name field. */
private fun writeHint(hint: MutableState<String>, value: String) { hint.value = value }

/** Read the name staged for claiming. */
private fun readOkName(okName: MutableState<String>): String = okName.value

/** Store the name staged for claiming. */
private fun writeOkName(okName: MutableState<String>, value: String) { okName.value = value }

/** Read whether the claim confirmation is shown. */
private fun readConfirm(confirm: MutableState<Boolean>): Boolean = confirm.value

/** Show or hide the claim confirmation. */
private fun writeConfirm(confirm: MutableState<Boolean>, value: Boolean) { confirm.value = value }

/** Read the detail line. */
private fun readDetail(detail: MutableState<String>): String = detail.value

/** Store a new detail line. */
private fun writeDetail(detail: MutableState<String>, value: String) { detail.value = value }

/** Confirm and send a claim for the pending name. */
private fun claimName(
    s: UnameState,
    vm: AppVm,
    confirm: MutableState<Boolean>,
    okName: MutableState<String>,
    text: MutableState<String>,
    hint: MutableState<String>,
    detail: MutableState<String>,
) {
    writeConfirm(confirm, false)
    val name = okName.value
    val body = JSONObject().put("name", name)
    s.post(vm, "/api/mod/uname/claim", body) {
        vm.toast("@${name} теперь NFT")
        writeText(text, "")
        writeHint(hint, "")
        writeOkName(okName, "")
        writeDetail(detail, name)
    }
}

// Sell and give actions of the uname detail screen. Each one closes its dialog before posting.

private fun unameSell(s: UnameState, vm: AppVm, x: UnameItem, sell: MutableState<Boolean>, price: Int) {
    // The sell dialog is closed before posting. The toast echoes the requested price, not a value
    // from the reply.
    sell.value = false
    s.post(vm, "/api/mod/uname/sell", JSONObject().put("name", x.name).put("price", price)) { _ ->
        vm.toast("Юзернейм на маркете за ${fmtN(price)} ${s.cur}")
    }
}

/**
 * Transfers the named username to the recipient given by pub. The sheet closes only after success.
 */
private fun unameGive(s: UnameState, vm: AppVm, x: UnameItem, give: MutableState<Boolean>, onClose: () -> Unit, pub: String) {
    // The give dialog closes right away. On failure the detail screen stays open.
    give.value = false
    s.post(vm, "/api/mod/uname/give", JSONObject().put("name", x.name).put("to", pub)) {
        vm.toast("Юзернейм передан"); onClose()
    }
}

// ----------- лот -----------
@Composable
fun UnameLot(vm: AppVm, x: UnameItem, onClose: () -> Unit, onChanged: () -> Unit) {
    // The lot screen loads its own state for balance, currency and market fee, independent of the
    // caller.
    val s = remember { UnameState() }
    LaunchedEffect(Unit) { s.load(vm) }
    var confirm by remember { mutableStateOf(false) }
    FullSheet("Лот", onClose) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp).padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(card).padding(vertical = 24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                UnameText(x.name, x.tier, 30.sp)
                // A missing tier label becomes an empty chip text.
                GiftChip(TIER_NAMES[x.tier] ?: "", tierColor(x.tier))
            }
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(card)) {
                KV("Продавец", x.sellerNick.ifBlank { "—" })
                KV("Цена", "${fmtN(x.sale)} ${s.cur}")
                // A seller sees the payout, price minus marketFee(price). A buyer sees the balance
                // instead.
                if (x.mine) KV("Ты получишь", "${fmtN(x.sale - s.marketFee(x.sale))} ${s.cur}")
                else KV("На счёте", "${fmtN(s.balance)} ${s.cur}")
            }
            // A lot marked as mine can only be withdrawn. Any other lot can only be bought.
            if (x.mine) {
                GBtn("Снять лот", kind = 1, enabled = !s.busy) {
                    s.post(vm, "/api/mod/uname/unlist", JSONObject().put("name", x.name)) {
                        vm.toast("Снято с продажи"); onChanged(); onClose()
                    }
                }
            } else {
                // A shortfall is shown on the button itself: with a balance of 70 and a price of
                // 100 it reads the missing 30 and stays disabled.
                val lack = s.balance < x.sale
                GBtn(if (lack) "Не хватает ${fmtN(x.sale - s.balance)} ${s.cur}" else "Купить за ${fmtN(x.sale)} ${s.cur}",
                    enabled = !lack && !s.busy) { confirm = true }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
    // The buy request is sent only after this confirmation, and the dialog flag is cleared first.
    if (confirm) ConfirmDialog("Купить @${x.name} за ${fmtN(x.sale)} ${s.cur}?", "Купить", { confirm = false }, {
        confirm = false
        // The confirmed price goes with the name; onChanged runs once it is bought.
        s.post(vm, "/api/mod/uname/buy", JSONObject().put("name", x.name).put("price", x.sale)) {
            vm.toast("@${x.name} куплен"); onChanged(); onClose()
        }
    })
}


@Composable
fun ProfileIds(vm: AppVm, p: Profile, me: Boolean) {
    // Needed for the clipboard helpers called from the tap handlers.
    val ctx = LocalContext.current
    // Выбранный NFT (ник или номер) → модалка NftModal.
    var sel by remember { mutableStateOf<NftSel?>(null) }
    // Ник, детали которого открыты в UnameDetailLoader.
    var detail by remember { mutableStateOf<String?>(null) }
    // Открыт ли экран деталей анонимного номера.
    var numDetail by remember { mutableStateOf(false) }
    // A lowercase set makes the NFT check for the handle case-insensitive.
    val nft = p.unames.map { it.name.lowercase() }.toSet()   // ники из unames в нижнем регистре
    // Every NFT name except the current handle is listed after "а также", compared
    // case-insensitively.
    val others = p.unames.filterNot { it.name.equals(p.handle, true) }
    // Нет ни одного id → ничего не рисуем.
    if (p.handle.isBlank() && others.isEmpty() && p.anon == null) return

    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Card)) {
        // ── Строка 1: ники ──
        if (p.handle.isNotBlank() || others.isNotEmpty()) {
        // The usernames row is drawn only when there is a handle or at least one other NFT name.
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The label is plural only when there is no handle, so only other names are
                // listed.
                Text(if (p.handle.isBlank()) "Имена пользователя" else "Имя пользователя",
                    color = Muted, fontSize = 12.sp)
                androidx.compose.foundation.layout.FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    if (p.handle.isNotBlank()) {
                        val isNft = p.handle.lowercase() in nft
                        Text("@" + p.handle,
                            modifier = Modifier.clickable {
                                // A tap opens the NFT modal with the record's fields when the
                                // handle is an NFT. Otherwise it copies the profile link and shows
                                // a toast.
                                val r = p.unames.firstOrNull { it.name.equals(p.handle, true) }
                                if (isNft && r != null) sel = NftSel("uname", r.name, "@" + r.name, r.tier, r.ts, r.price, r.sale)
                                else { copyText(ctx, profileLink(p.handle)); vm.toast("Ссылка скопирована") }
                            },
                            color = Blue, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    }
                    if (p.handle.isNotBlank() && others.isNotEmpty()) Text("а также", color = Muted, fontSize = 15.sp)
                    // Every name but the last gets a trailing comma: with three names the output
                    // is "@a," "@b," "@c".
                    others.forEachIndexed { i, o ->
                        Text("@" + o.name + (if (i < others.size - 1) "," else ""),
                            modifier = Modifier.clickable { sel = NftSel("uname", o.name, "@" + o.name, o.tier, o.ts, o.price, o.sale) },
                            color = Blue, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            // The copy icon appears only when there is a handle to copy.
            if (p.handle.isNotBlank()) Box(Modifier.clickable { copyHandle(ctx, p, vm) }.padding(4.dp)) {
                IcoWord("copy", "Копировать", 20.dp, Blue)
            }
        }
        }
        // ── Строка 2: анонимный номер + бейдж уровня + копия ──
        p.anon?.let { a ->
            if (p.handle.isNotBlank() || others.isNotEmpty()) Box(Modifier.fillMaxWidth().height(1.dp).background(Card2))
            // The divider above is drawn only when the usernames row exists, so a lone anonymous
            // number has no line on top.
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Анонимный номер", color = Muted, fontSize = 12.sp)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Тап по номеру → модалка NFT.
                        Box(Modifier.clickable { sel = NftSel("num", a.num, a.fmt, a.tier, a.ts, a.price, 0) }) {
                            AnonText(a.fmt, a.tier, 16.sp)
                        }
                        GiftChip(TIER_NAMES[a.tier] ?: "", tierColor(a.tier))
                    }
                }
                Box(Modifier.clickable { copyAnon(ctx, a, vm) }.padding(4.dp)) {
                    IcoWord("copy", "Копировать", 20.dp, Blue)
                }
            }
        }
    }

    // Модалки: NFT (ник/номер), детали ника, детали номера.
    sel?.let { s ->
        NftModal(vm, s, p, me, onClose = { sel = null }, onMore = { nftMore(me, s, vm, { sel = it }, { numDetail = it }, { detail = it }) })
    }
    // Opens the detail screen for a username, which loads its own state.
    detail?.let { dt -> UnameDetailLoader(vm, dt, onClose = { detail = null }) }
    // The number detail screen depends on both the flag and an anonymous number being present.
    p.anon?.let { a -> if (numDetail) AnonDetailLoader(vm, a.num, onClose = { numDetail = false }) }
}


/**
 * Loads fresh username state and draws the detail only once info has arrived, so nothing appears
 * while the load is pending.
 */
@Composable fun UnameDetailLoader(vm: AppVm, name: String, onClose: () -> Unit) {
    val s = remember { UnameState() }
    LaunchedEffect(Unit) { s.load(vm) }
    if (s.info != null) UnameDetail(vm, s, name, onClose)
}

/**
 * Same pattern as the username loader, for an anonymous number with its own state.
 */
@Composable fun AnonDetailLoader(vm: AppVm, num: String, onClose: () -> Unit) {
    val s = remember { AnonState() }
    LaunchedEffect(Unit) { s.load(vm) }
    if (s.info != null) AnonDetail(vm, s, num, onClose)
}
