/*
 * Builds the anonymous-number screens: a profile block, the shop sheet, and the detail, reveal,
 * market and lot sheets it opens. AnonShop keeps one remembered AnonState, loads it once, and
 * passes it to every sheet it opens. Those sheets read AnonState's items, balance, price and busy
 * flag, and send their actions through its post method with a JSON body and an optional callback.
 * Which sheet or dialog is visible is driven by remembered state flags, and clearing a flag closes
 * that sheet. The market fetches its own lot list through vm.call, and closing the market makes
 * the shop reload its state.
 */
package wtf.gde.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import wtf.gde.messenger.AnonNum
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.i
import wtf.gde.messenger.l
import wtf.gde.messenger.o
import wtf.gde.messenger.s

/**
 * Pairs of tier query value and chip label for the market filter row. The first key is empty,
 * which AnonMarket reads as "no tier parameter" because it only appends a tier when the key is
 * non-empty.
 */
private val AN_TIERS = listOf(
    "" to "Все",
    "myth" to "Мифические",
    "legend" to "Легендарные",
    "epic" to "Эпические",
    "rare" to "Редкие",
    "common" to "Обычные",
)

/**
 * Pairs of sort query value and chip label. AnonMarket starts with "new" and always sends exactly
 * one of these keys.
 */
private val AN_SORTS = listOf(
    "new" to "Новые",
    "cheap" to "Дешевле",
    "dear" to "Дороже",
    "rare" to "По редкости",
)

/** Доля в процентах: 0,09% / 0,1% / 2,9% — запятая вместо точки, без хвостовых нулей. */
fun pctText(v: Double): String {
    // Values of 1 or more get one decimal place and smaller ones get two, so small shares keep
    // their precision. Locale.US makes sure the separator is '.' before it is replaced.
    var s = if (v >= 1.0) "%.1f".format(Locale.US, v) else "%.2f".format(Locale.US, v)
    // Trims trailing zeros and then a bare point, but only while a point is still present. For
    // 10.0 this gives "10.0" → "10." → "10", and without the contains check it would go on to "1".
    // For 0.1 it gives "0.10" → "0.1", and 0.004 ends up as "0".
    while (s.contains(".") && (s.endsWith("0") || s.endsWith("."))) s = s.dropLast(1)
    // For example, 2.94 becomes "2.9" and returns "2,9%".
    return s.replace('.', ',') + "%"
}


// ---- анонимный номер: «321#0312» — основная часть крупно, хвост приглушённо ----

@Composable
fun AnonBlock(vm: AppVm, anon: AnonNum?, own: Boolean, onChanged: () -> Unit) {
    // The shop flag is remembered before the ownership check, so it exists even when nothing is
    // drawn.
    var shop by remember { mutableStateOf(false) }
    // Only the owner of the profile sees the block, and everyone else gets no UI from it.
    if (!own) return
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(card).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("АНОНИМНЫЙ НОМЕР", color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        if (anon != null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                AnonText(anon.fmt, anon.tier, 22.sp)
                // A tier with no entry in TIER_NAMES gets an empty label but keeps its tier
                // colour.
                GiftChip(TIER_NAMES[anon.tier] ?: "", tierColor(anon.tier))
            }
        } else {
            Text("Номер выбирается из каталога: бывают короткие и красивые. Номера можно продавать и передавать.",
                color = muted, fontSize = 14.sp)
        }
        if (own) GBtn("Мои номера и маркет", small = 1, onClick = { shop = true })
    }
    // Closing the shop also calls onChanged, so the caller can refresh whatever the shop may have
    // changed.
    if (shop) AnonShop(vm, onClose = { shop = false; onChanged() })
}


/**
 * A pill-shaped toggle: white text on blue when on, muted text on card2 when off. The click
 * handler is supplied by the caller.
 */
@Composable private fun AnonChip(text: String, on: Boolean, onClick: () -> Unit) {
    Text(text, fontSize = 13.sp, color = if (on) Color.White else muted, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(if (on) blue else card2)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 7.dp))
}


@Composable
fun AnonShop(vm: AppVm, onClose: () -> Unit) {
    // One AnonState is shared with every sheet opened from here, so changes made there show up in
    // this list.
    val state = remember { AnonState() }
    val reveal = remember { mutableStateOf<String?>(null) }
    val detail = remember { mutableStateOf<String?>(null) }
    val market = remember { mutableStateOf(false) }
    val buy    = remember { mutableStateOf<JSONObject?>(null) }
    // Keyed on Unit, so the load runs once when the sheet first enters composition and not on
    // every recomposition.
    LaunchedEffect(Unit) { state.load(vm) }
    FullSheet("Анонимные номера", onClose) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp),
               verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // ── Номер в профиле ──
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(card)
                    .padding(horizontal = 14.dp, vertical = 24.dp),
                   horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The active number is shown large. If there is none, the message depends on
                // whether the user owns any numbers at all.
                val a = state.active
                if (a != null) {
                    AnonText(a.fmt, a.tier, 32.sp)
                    GiftChip(TIER_NAMES[a.tier] ?: "", tierColor(a.tier))
                    Text("показывается в профиле", color = dim, fontSize = 13.sp)
                } else {
                    Text(if (state.items.isEmpty()) "У тебя пока нет номеров" else "В профиле номер не выбран", color = muted, fontSize = 16.sp)
                }
            }
            Text("Выбери номер из каталога: цена зависит от редкости. Список держится 15 минут, потом его можно обновить. В профиле показывается один номер, остальные можно продавать на маркете или дарить.",
                color = muted, fontSize = 14.sp)

            // ── Каталог (offers) ──
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(card)) {
                // The catalog header gets " · prefixes" only when the prefixes text is not blank.
                val title = "КАТАЛОГ" + (if (state.prefixes.isNotBlank()) " · " + state.prefixes else "")
                Text(title, color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                     modifier = Modifier.padding(start = 14.dp, end = 14.dp, top = 14.dp, bottom = 6.dp))
                // The loading text stays until state.info is set, even though the offer rows below
                // are drawn regardless.
                if (state.info == null) Text("Загрузка…", color = dim, fontSize = 14.sp, modifier = Modifier.padding(start = 14.dp, end = 14.dp, bottom = 14.dp))
                state.offers.forEach { o ->
                    val tier = o.s("tier").ifBlank { "common" }
                    val price = o.i("price")
                    // Buying needs enough balance and no request in flight. For example, with a
                    // balance of 500 and a price of 700, the button is grey and cannot be clicked.
                    val canBuy = state.balance >= price && !state.busy
                    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            AnonText(o.s("fmt"), tier, 16.sp)
                            GiftChip(TIER_NAMES[tier] ?: "", tierColor(tier))
                        }
                        // The price colour only reflects whether the user can afford it, so it
                        // stays highlighted while a request is busy.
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
                // Tapping an owned number stores its num in detail, which opens AnonDetail for it
                // below.
                state.items.forEach { x ->
                    Row(Modifier.fillMaxWidth().clickable { detail.value = x.num }.padding(horizontal = 14.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        AnonText(x.fmt, x.tier, 16.sp)
                        GiftChip(TIER_NAMES[x.tier] ?: "", tierColor(x.tier))
                        Spacer(Modifier.weight(1f))
                        // A listed number shows its sale price, and that takes precedence over the
                        // "in profile" label.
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
        // The offer's number is bought and then revealed; the dialog closes first.
        ConfirmDialog(title, "Купить", { buy.value = null }) { buyAnonNumber(state, vm, o, buy, reveal) }
    }
    // The reveal sheet opened after a catalog purchase passes again = false, so it has no retry
    // button.
    reveal.value?.let { txt -> AnonReveal(vm, state, txt, "Новый номер", false) { reveal.value = null } }
    // AnonDetail looks the number up in state by num. It closes itself once the number is no
    // longer found.
    detail.value?.let { num -> AnonDetail(vm, state, num) { detail.value = null } }
    // Leaving the market reloads the shop state, since buying or unlisting there can change owned
    // items and balance.
    if (market.value) AnonMarket(vm, state) {
        market.value = false
        state.load(vm)
    }
}

// helpers behind the anonymous-number shop
private fun anonShopRevealValue(reveal: MutableState<String?>): String? {
    // These accessors only read or write the MutableState they are given and add no logic of their
    // own.
    return reveal.value
}

private fun setAnonShopReveal(reveal: MutableState<String?>, value: String?) {
    reveal.value = value
}

private fun anonShopDetailValue(detail: MutableState<String?>): String? {
    return detail.value
}

private fun setAnonShopDetail(detail: MutableState<String?>, value: String?) {
    detail.value = value
}

private fun anonShopMarketValue(market: MutableState<Boolean>): Boolean {
    return market.value
}

private fun setAnonShopMarket(market: MutableState<Boolean>, value: Boolean) {
    market.value = value
}

private fun anonShopBuyValue(buy: MutableState<JSONObject?>): JSONObject? {
    return buy.value
}

private fun setAnonShopBuy(buy: MutableState<JSONObject?>, value: JSONObject?) {
    buy.value = value
}

// Buy a market number and reveal the number the server hands back.
private fun buyAnonNumber(
    state: AnonState,
    vm: AppVm,
    item: JSONObject,
    buy: MutableState<JSONObject?>,
    reveal: MutableState<String?>,
) {
    // The pending offer is cleared before the request is sent, so the confirm dialog disappears
    // right away.
    setAnonShopBuy(buy, null)
    // Only the offer's num is sent. The price shown in the dialog is not part of the body.
    val body = JSONObject().put("num", item.s("num"))
    // If the post callback's result carries an item with a num, that num is written to reveal,
    // which opens AnonReveal on the new number.
    state.post(vm, "/api/mod/anum/buy", body) { d ->
        val revealed = d.o("item")
        // A result without an item leaves reveal unchanged, so no sheet opens.
        if (revealed != null) {
            val num = revealed.s("num")
            if (num != null) {
                setAnonShopReveal(reveal, num)
            }
        }
    }
}

// Close the buy market and reload the state.
private fun closeMarketAndLoad(
    state: AnonState,
    vm: AppVm,
    market: MutableState<Boolean>,
) {
    // Same order as the inline close handler in AnonShop: hide the market first, then reload.
    setAnonShopMarket(market, false)
    state.load(vm)
}


// Формат «name|…|…» выводится как ⟨name|…|…⟩, остальные номера — как ⟨num …⟩.
@Composable
fun AnonText(fmt: String, tier: String, size: TextUnit = 16.sp) {
    // Both layouts share this tier colour. Only the "name"/"num" markers use TierStroke.
    val c = tierColor(tier)
    if (fmt.startsWith("name|")) {
        // With limit 3, any '|' after the second one stays in the last part. For example,
        // "name|abc|1|2" gives ["name", "abc", "1|2"].
        val parts = fmt.split("|", limit = 3)
        Text(buildAnnotatedString {
            append("⟨"); withStyle(SpanStyle(color = TierStroke)) { append("name") }; append("|")
            // getOrElse renders a missing part as empty. For example, "name|abc" shows
            // ⟨name|abc|⟩.
            withStyle(SpanStyle(color = c, fontFamily = Mono, fontWeight = FontWeight.Black)) { append(parts.getOrElse(1) { "" }) }
            append("|"); withStyle(SpanStyle(color = c)) { append(parts.getOrElse(2) { "" }) }; append("⟩")
        }, fontSize = size, fontWeight = FontWeight.Black, maxLines = 2)
    } else Text(buildAnnotatedString {
        // A plain number such as 321#0312 is drawn as ⟨num 321#0312⟩ on a single monospace line.
        // The name form above may take two lines.
        append("⟨"); withStyle(SpanStyle(color = TierStroke)) { append("num ") }
        withStyle(SpanStyle(color = c)) { append(fmt) }; append("⟩")
    }, fontSize = size, fontFamily = Mono, fontWeight = FontWeight.Black, maxLines = 1)
}

@Composable
fun AnonReveal(vm: AppVm, s: AnonState, num: String, title: String, again: Boolean, onClose: () -> Unit) {
    // Keyed on num, so a different num passed in resets the shown value. The retry button can then
    // replace it in place.
    val shown = remember(num) { mutableStateOf(num) }
    FullSheet(title = title, onClose = onClose) {
        // If the shown number is not in the state's items, the sheet opens with an empty body.
        val x = s.item(shown.value) ?: return@FullSheet
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp).padding(top = 8.dp), Arrangement.spacedBy(14.dp)) {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(card).padding(horizontal = 14.dp, vertical = 28.dp), Arrangement.spacedBy(10.dp), Alignment.CenterHorizontally) {
                AnonText(x.fmt, x.tier, 34.sp)
                GiftChip(TIER_NAMES[x.tier] ?: "", tierColor(x.tier))
                Text("Шанс такого номера: ${pctText(x.pct)}", color = muted, fontSize = 14.sp)
            }
            // «Сделать основным» — если номер ещё не активен.
            if (!x.active) GBtn("Сделать основным", enabled = !s.busy) { s.post(vm, "/api/mod/anum/use", JSONObject().put("num", x.num)) }
            // «Ещё попытка» — доступна, пока хватает баланса на цену.
            if (again) {
                // Retry needs a free state and a balance of at least s.price. For example, a
                // balance of 300 with a price of 300 still allows one more try.
                GBtn("Ещё попытка · ${fmtN(s.price)} ${s.cur}", enabled = !s.busy && s.balance >= s.price, kind = 1) {
                    // This buy posts an empty body. The returned item's num replaces the shown
                    // number without reopening the sheet.
                    s.post(vm, "/api/mod/anum/buy", JSONObject()) { d -> d.o("item")?.s("num")?.let { shown.value = it } }
                }
            }
            // Done only closes the sheet. The bought number stays owned whether or not it was made
            // primary.
            GBtn("Готово", kind = 1) { onClose() }
        }
    }
}

// === Modals ===
@Composable
fun AnonDetail(
    vm: AppVm,
    s: AnonState,
    num: String,
    onClose: () -> Unit,
) {
    // The item is looked up again on every recomposition, so a sale or transfer reflected in state
    // removes it here.
    val x = s.item(num)
    var sell: Boolean by remember { mutableStateOf(false) }
    var give: Boolean by remember { mutableStateOf(false) }
    // The number is gone (sold or transferred): close the sheet.
    if (x == null) {
        // The close is run from an effect instead of during composition, and nothing else is drawn
        // for a missing item.
        LaunchedEffect(Unit) { onClose() }
        return
    }
    FullSheet("Номер", onClose) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp)
                .padding(top = 8.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(card)
                    .padding(vertical = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                AnonText(x.fmt, x.tier, 32.sp)
                GiftChip(TIER_NAMES[x.tier].orEmpty(), tierColor(x.tier))
            }
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(card),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                KV("Шанс выпадения", pctText(x.pct))
                KV("Последняя цена", "${fmtN(x.price)} ${s.cur}")
                if (x.sale > 0) KV("На маркете", "${fmtN(x.sale)} ${s.cur}")
                if (x.active) KV("Показывается", "в профиле")
            }
            // A listed number offers only repricing and unlisting. The profile, sell and transfer
            // actions appear only while it is not on sale.
            if (x.sale > 0) {
                GBtn("Изменить цену", enabled = !s.busy) { sell = true }
                GBtn("Снять лот", kind = 2, enabled = !s.busy) {
                    val json = JSONObject().put("num", x.num)
                    s.post(vm, "/api/mod/anum/unlist", json) { vm.toast("Снято с продажи") }
                }
            } else {
                // Removing the number from the profile posts an empty num to the same use endpoint
                // that sets the active number.
                if (x.active) GBtn("Убрать из профиля", enabled = !s.busy) {
                    val json = JSONObject().put("num", "")
                    s.post(vm, "/api/mod/anum/use", json)
                } else GBtn("Сделать основным", enabled = !s.busy) {
                    val json = JSONObject().put("num", x.num)
                    s.post(vm, "/api/mod/anum/use", json) { vm.toast("Номер теперь в профиле") }
                }
                GBtn("Продать на маркете", kind = 2, enabled = !s.busy) { sell = true }
                // The transfer button label shows s.xferFee for this item in the state's currency.
                GBtn("Передать · ${fmtN(s.xferFee(x))} ${s.cur}", kind = 2, enabled = !s.busy) { give = true }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
    // The price dialog opens prefilled with the current sale price. Dismissing it only clears the
    // flag.
    if (sell) PriceDialog(vm, x.sale, x.fmt, { sell = false }) { price ->
        val json = JSONObject().put("num", x.num).put("price", price)
        // The dialog is closed from the post callback here, so it stays open until that callback
        // runs.
        s.post(vm, "/api/mod/anum/sell", json) {
            sell = false
            vm.toast("Выставлено на маркет")
        }
    }
    // TransferSheet gets a small object carrying the formatted number under "name".
    if (give) {
        val it = JSONObject().put("name", x.fmt)

        // The chosen recipient key is sent as "to". Once the post calls back, the give sheet and
        // then this detail sheet are closed.
        TransferSheet(vm, it, { give = false }) { pub ->
                val json = JSONObject().put("num", x.num).put("to", pub)
                s.post(vm, "/api/mod/anum/transfer", json) {
                    vm.toast("Карта передана")
                    give = false
                    onClose()
                }
            }
    }
}

// Sell dialog callback: hides the dialog and lists the number on the market at the given price.
private fun sellAnon(s: AnonState, vm: AppVm, x: AnonItem, sell: MutableState<Boolean>, price: Int) {
    // Unlike the inline sell path in AnonDetail, this hides the dialog before the request is sent.
    sell.value = false
    // The same num and price body as the inline sell, posted to the same sell endpoint.
    val obj = JSONObject().put("num", x.num).put("price", price)
    s.post(vm, "/api/mod/anum/sell", obj) {
        vm.toast("Номер на маркете за " + fmtN(price) + " " + s.cur)
    }
}

// Give dialog callback: hides the dialog, hands the number over to the given public key and closes the detail view.
private fun giveAnon(
    s: AnonState,
    vm: AppVm,
    x: AnonItem,
    give: MutableState<Boolean>,
    onClose: () -> Unit,
    pub: String,
) {
    // Hides the dialog first, then posts num and to to the give endpoint.
    give.value = false
    val obj = JSONObject().put("num", x.num).put("to", pub)
    // The detail view is closed only inside the post callback, after the toast.
    s.post(vm, "/api/mod/anum/give", obj) {
        vm.toast("Номер передан")
        onClose()
    }
}

/** Витрина номеров: фильтры по тиру/сортировке + «мои лоты», по нажатию открывается лот. */
@Composable
fun AnonMarket(vm: AppVm, s: AnonState, onClose: () -> Unit) {
    var tier by remember { mutableStateOf("") }
    var sort by remember { mutableStateOf("new") }
    var mine by remember { mutableStateOf(false) }
    var tick by remember { mutableStateOf(0) }
    var rows by remember { mutableStateOf(listOf<AnonItem>()) }
    var loaded by remember { mutableStateOf(false) }
    var lot by remember { mutableStateOf<AnonItem?>(null) }
    // Any change to tier, sort, the mine toggle or tick restarts this effect and cancels a fetch
    // still in progress.
    LaunchedEffect(tier, sort, mine, tick) {
        // For example, tier "epic", sort "cheap" and mine on build
        // /api/mod/anmarket?sort=cheap&tier=epic&mine=1.
        var qp = "/api/mod/anmarket?sort=" + sort
        if (tier.isNotEmpty()) qp += "&tier=" + tier
        if (mine) qp += "&mine=1"
        // A response without an "items" array yields an empty list. Entries that are not JSON
        // objects are skipped by mapNotNull.
        vm.call(qp) { d ->
            rows = (d.optJSONArray("items") ?: JSONArray()).let { a ->
                (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let { o -> AnonItem.from(o) } }
            }
            // The market response also refreshes the shared balance. loaded is never reset, so
            // after the first load old rows stay until new ones arrive.
            s.balance = l(d, "balance"); loaded = true
        }
    }
    FullSheet("Маркет номеров", onClose) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("На счёте: " + fmtN(s.balance) + " " + s.cur, color = muted, fontSize = 14.sp, modifier = Modifier.weight(1f))
                // Toggling "my lots" flips mine, and that key change triggers a new fetch.
                AnonChip("Мои лоты", mine, { mine = !mine })
            }
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Selecting a chip stores its key, so the empty key clears the tier filter.
                AN_TIERS.forEach { (k, v) -> AnonChip(v, tier == k, { tier = k }) }
            }
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                .padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                AN_SORTS.forEach { (k, v) -> AnonChip(v, sort == k, { sort = k }) }
            }
            // An empty result shows one message: loading before the first response, then one of
            // two empty-state texts depending on mine.
            if (rows.isEmpty()) Box(Modifier.fillMaxWidth().padding(top = 40.dp), contentAlignment = Alignment.TopCenter) {
                Text(if (!loaded) "Загрузка…" else if (mine) "У тебя нет лотов" else "Лотов пока нет", color = muted, fontSize = 14.sp)
            } else Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                rows.forEach { x ->
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(card)
                        .clickable { lot = x }
                        .padding(horizontal = 14.dp, vertical = 11.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        AnonText(x.fmt, x.tier, 16.sp)
                        GiftChip(TIER_NAMES[x.tier] ?: "", tierColor(x.tier))
                        Spacer(Modifier.weight(1f))
                        Column(horizontalAlignment = Alignment.End) {
                            Text(fmtN(x.sale) + " " + s.cur, color = warn, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            if (x.mine) Text("твой лот", color = muted, fontSize = 11.sp)
                        }
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
    // AnonLot's change callback bumps tick, which reruns the fetch effect after a buy or unlist.
    lot?.let { AnonLot(vm, s, it, { lot = null }, { tick++ }) }
}

// Private read and write helpers for the Compose state delegates used by the AnonMarket
// screen: tier, sort, mine, tick, rows, loaded and lot.

private fun anonMarketTier(tierState: MutableState<String>): String = tierState.value

/**
 * Plain setters on the passed state, with no validation of tier or sort keys.
 */
private fun setAnonMarketTier(tierState: MutableState<String>, tier: String) {
    tierState.value = tier
}

private fun anonMarketSort(sortState: MutableState<String>): String = sortState.value

private fun setAnonMarketSort(sortState: MutableState<String>, sort: String) {
    sortState.value = sort
}

private fun anonMarketMine(mineState: MutableState<Boolean>): Boolean = mineState.value

private fun setAnonMarketMine(mineState: MutableState<Boolean>, mine: Boolean) {
    mineState.value = mine
}

private fun anonMarketTick(tickState: MutableState<Int>): Int = tickState.value

private fun setAnonMarketTick(tickState: MutableState<Int>, tick: Int) {
    tickState.value = tick
}

private fun anonMarketRows(rowsState: MutableState<List<AnonItem>>): List<AnonItem> = rowsState.value

private fun setAnonMarketRows(rowsState: MutableState<List<AnonItem>>, rows: List<AnonItem>) {
    rowsState.value = rows
}

private fun anonMarketLoaded(loadedState: MutableState<Boolean>): Boolean = loadedState.value

private fun setAnonMarketLoaded(loadedState: MutableState<Boolean>, loaded: Boolean) {
    loadedState.value = loaded
}

private fun anonMarketLot(lotState: MutableState<AnonItem>): AnonItem = lotState.value

private fun setAnonMarketLot(lotState: MutableState<AnonItem>, lot: AnonItem) {
    lotState.value = lot
}

// Lot sheet for one anonymous number: its details, the buy or unlist action and the buy confirmation.
@Composable
fun AnonLot(vm: AppVm, s: AnonState, x: AnonItem, onClose: () -> Unit, onChanged: () -> Unit) {
  // Tracks the buy confirmation dialog for this lot. It is remembered per AnonLot composition.
  val confirm = remember { mutableStateOf(false) }
  FullSheet("Лот", onClose) {
    Column(
      Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp).padding(top = 8.dp),
      verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
      Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(card).padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)
      ) {
        AnonText(x.fmt, x.tier, 32.sp)
        GiftChip(TIER_NAMES[x.tier] ?: "", tierColor(x.tier))
      }

      Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(card)) {
        KV("Шанс выпадения", pctText(x.pct))
        // A blank seller nick is shown as a dash.
        KV("Продавец", x.sellerNick.ifBlank { "—" })
        KV("Цена", "${fmtN(x.sale)} ${s.cur}")
        // The seller sees the sale price minus s.marketFee for it. For example, a sale of 1000
        // with a fee of 50 shows 950.
        if (x.mine) KV("Ты получишь", "${fmtN(x.sale - s.marketFee(x.sale))} ${s.cur}")
        else KV("На счёте", "${fmtN(s.balance)} ${s.cur}")
      }

      if (x.mine) {
        GBtn("Снять лот", kind = 2, enabled = !s.busy) {
          s.post(vm, "/api/mod/anum/unlist", JSONObject().put("num", x.num)) {
            vm.toast("Снято с продажи"); onChanged(); onClose()
          }
        }
      } else {
        // When the balance is short, the label shows the gap instead of the price. For example, a
        // sale of 1200 with a balance of 1000 shows 200 missing, and the button is disabled.
        val enough = s.balance >= x.sale
        GBtn(
          if (enough) "Купить за ${fmtN(x.sale)} ${s.cur}" else "Не хватает ${fmtN(x.sale - s.balance)} ${s.cur}",
          enabled = enough && !s.busy
        ) { confirm.value = true }
      }
      Spacer(Modifier.height(24.dp))
    }
  }
  // The dialog only opens from the enabled buy button, so it is never shown for the user's own
  // lot.
  if (confirm.value) {
    ConfirmDialog("Купить номер ${x.fmt} за ${fmtN(x.sale)} ${s.cur}?", "Купить", { confirm.value = false }) {
      // The dialog is closed before the buy request goes out.
      confirm.value = false
      // After the buy callback, onChanged refreshes the market list and onClose dismisses this lot
      // sheet.
      s.post(vm, "/api/mod/anum/buy", JSONObject().put("num", x.num)) { vm.toast("Номер куплен"); onChanged(); onClose() }
    }
  }
}
