/*
 * Builds the advertising cabinet screen: shared button and chip styles, a colour per campaign
 * status, a campaign list sheet, a top-up dialog and a form for creating a campaign.
 * AdCabinetSheet fetches one JSON object from /api/mod/ads and renders it. Every campaign action
 * and every new campaign is posted to the same endpoint. On success the account is reloaded and an
 * integer tick is bumped, and that tick re-runs the fetch. The form and the top-up dialog are
 * shown from MutableState values that the sheet owns and passes to its item helpers, so changes
 * made there reopen or close them.
 */
package wtf.gde.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import org.json.JSONObject
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.i
import wtf.gde.messenger.s

@Composable
internal fun AdBtn(text: String, color: Color = blue, enabled: Boolean = true, onClick: () -> Unit) {
    Box(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(if (enabled) color else card2)
            .clickable(enabled = enabled, onClick = onClick).padding(14.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = if (enabled) Color.White else muted,
            fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun AdChip(text: String, on: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.clip(RoundedCornerShape(50))
            .background(if (on) blue else card2)
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp)
    ) {
        Text(text, color = if (on) Color.White else textMain, fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

@Composable
private fun AdSmall(text: String, color: Color, onClick: () -> Unit) {
    Box(
        Modifier.clip(RoundedCornerShape(10.dp)).background(card2)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        Text(text, color = color, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/**
 * Maps a campaign status string to a colour. Any status not listed, such as "pause", falls through
 * to muted.
 */
internal fun stColor(st: String): Color = when (st) {
    "on" -> green; "stop", "rejected" -> red; "pending" -> orange; else -> muted
}

/* ===== Рекламный кабинет ===== */

/** A campaign action: the optional message is shown, the account reloads and tick bumps so the list shows the new state. */
internal fun adCabinetAct(vm: AppVm, tick: MutableState<Int>, body: JSONObject, ok: String? = null) {
    // The response is ignored; the list refreshes only because tick.value++ restarts the
    // LaunchedEffect keyed on tick in AdCabinetSheet.
    vm.call("/api/mod/ads", body) { _ ->
        if (ok != null) vm.toast(ok); vm.reloadMe(); tick.value++
    }
}

@Composable
fun AdCabinetSheet(vm: AppVm, preCid: String? = null, onClose: () -> Unit) {
    var data by remember { mutableStateOf<JSONObject?>(null) }
    // Kept as a MutableState object, not only a delegate, so AdCabinetBalanceItem can toggle the
    // form.
    val formState = remember { mutableStateOf(preCid != null) }
    var form by formState
    val topupState = remember { mutableStateOf<JSONObject?>(null) }
    var topup by topupState
    // Refresh counter; the state object is shared with the action helpers so they can bump it.
    val tickState = remember { mutableStateOf(0) }
    var tick by tickState
    // Each tick change cancels the previous fetch and starts a new one. data is not cleared, so
    // the old list stays visible until the reply arrives.
    LaunchedEffect(tick) { vm.call("/api/mod/ads") { data = it } }

    fun act(body: JSONObject, ok: String? = null) = adCabinetAct(vm, tickState, body, ok)

    FullSheet("Рекламный кабинет", onClose) {
        val d = data
        // data is null only before the first response, so the loading text appears only on the
        // first open.
        if (d == null) {
            Box(Modifier.fillMaxSize().padding(top = 60.dp), Alignment.TopCenter) {
                Text("Загрузка…", color = muted)
            }
        } else {
            val arr = d.optJSONArray("items")
            // A missing "items" array gives an empty list, and entries that are not objects are
            // dropped by mapNotNull.
            val list = if (arr == null) emptyList<JSONObject>()
            else (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 14.dp, end = 14.dp, bottom = 60.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // AdCabinetBalanceItem returns a lambda that is invoked with the item scope as its
                // receiver.
                item { AdCabinetBalanceItem(d, formState)(this) }
                item {
                        Text(
                            "Ваши кампании", color = muted,
                            fontSize = 12.sp, fontWeight = FontWeight.Bold
                        )
                }
                if (list.isEmpty()) item {
                    Text(
                        "Пока пусто. Создайте кампанию: попадёт в ленты серыми постами, " +
                                "каждый показ списывает бюджет по вашей цене.",
                        color = muted, fontSize = 14.sp, lineHeight = 20.sp
                    )
                }
                // Rows are keyed by campaign id. Compose requires lazy keys to be unique, so the
                // server must not repeat an id.
                items(list.size, AdCabinetItemKey({ a -> (a as JSONObject).s("id") }, list), AdCabinetItemContentType(AdCabinetNoContentType, list)) { k ->
                    val a = list[k]
                    val st = a.s("st")
                    Column(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(card).padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(a.s("head"), color = textMain, fontSize = 16.sp,
                            fontWeight = FontWeight.Bold, maxLines = 1)
                        Text(st, color = stColor(st), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        // The budget is widened to Long only because fmtN takes a Long.
                        Text("Бюджет ${fmtN(a.i("bud").toLong())} Ш", color = muted, fontSize = 13.sp)
                        // Only running or paused campaigns get action buttons. Stopped, rejected
                        // and pending ones are read-only.
                        if (st == "on" || st == "pause") Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            AdSmall("Пополнить", blue, AdCabinetTopUp(a, topupState))
                            // One button toggles: it shows "Пауза" for a running campaign and
                            // "Запустить" for a paused one.
                            AdSmall(if (st == "on") "Пауза" else "Запустить", textMain,
                                if (st == "on") AdCabinetPause(a, vm, tickState) else AdCabinetResume(a, vm, tickState))
                            AdSmall("Остановить", red, AdCabinetStop(a, vm, tickState))
                        }
                    }
                }
            }
        }
    }
    // The form waits for data because it reads the channel list and the budget and price limits
    // from it. onDone closes the form, reloads the account and bumps tick.
    data?.let { d ->
        if (form) AdFormSheet(vm, d, preCid, onClose = { form = false }, onDone = {
            form = false; vm.toast("Заявка отправлена на проверку"); vm.reloadMe(); tick++
        })
    }
    topup?.let { tp ->
        val id = tp.s("id")
        // Keyed on the campaign id, so opening the dialog for another campaign starts with an
        // empty amount.
        var amt by remember(id) { mutableStateOf("") }
        Dialog(onDismissRequest = { topup = null }) {
            Column(
                Modifier.clip(RoundedCornerShape(20.dp)).background(card).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text("Пополнить бюджет", color = textMain, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // Only digits are kept, up to 7 of them, so the largest value, 9,999,999, still
                // parses as an Int.
                Field(amt, { v ->
                    amt = v.filter { it.isDigit() }.take(7)
                }, "Сколько Ш (от 10)")
                // Enabled from 10 upward: "9" leaves the button disabled and "10" enables it; an
                // empty field parses as 0.
                AdBtn("Пополнить", blue, (amt.toIntOrNull() ?: 0) >= 10) {
                    // The dialog closes before the request is sent; the result surfaces through
                    // act's toast and refresh.
                    val n = amt.toIntOrNull() ?: 0; topup = null
                    act(JSONObject().put("act", "topup").put("id", tp.s("id")).put("amt", n), "Бюджет пополнен")
                }
            }
        }
    }
}

@Composable
private fun AdFormSheet(
    vm: AppVm, d: JSONObject, preCid: String?, onClose: () -> Unit, onDone: () -> Unit
) {
    val chsArr = d.optJSONArray("chs")
    val chs = if (chsArr == null) emptyList<JSONObject>()
    else (0 until chsArr.length()).mapNotNull { chsArr.optJSONObject(it) }
    // The initial channel is preCid, else the first channel, else "". remember has no key, so
    // later changes to chs do not reset it.
    var cid by remember { mutableStateOf(preCid ?: chs.firstOrNull()?.s("id") ?: "") }
    // Post id 0 means "advertise the channel itself", which matches the "Только канал" chip.
    var pid by remember { mutableStateOf(0) }
    var head by remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    // The default is at least 100 even when the minimum is lower: min_bud 50 gives "100", while
    // min_bud 300 gives "300".
    var bud by remember { mutableStateOf(d.i("min_bud").coerceAtLeast(100).toString()) }
    var cpm by remember { mutableStateOf(d.i("min_cpm").coerceAtLeast(20).toString()) }
    var busy by remember { mutableStateOf(false) }

    // ch is null when cid matches no channel, for example "" when there are none. This keeps ok
    // false and leaves the post list empty.
    val ch = chs.find { it.s("id") == cid }
    val postsArr = ch?.optJSONArray("posts")
    val posts = if (postsArr == null) emptyList<JSONObject>()
    else (0 until postsArr.length()).mapNotNull { postsArr.optJSONObject(it) }
    val b = bud.toIntOrNull() ?: 0; val c = cpm.toIntOrNull() ?: 0
    // Estimated impressions equal budget × 1000 / price, for example 500 × 1000 / 25 = 20,000.
    // Long arithmetic is needed because 9,999,999 × 1000 overflows Int, and a price of 0 is
    // guarded.
    val est = if (c > 0) b * 1000L / c else 0L
    // Submit requires a known channel, a title of at least 3 characters after trimming, a budget
    // at or above min_bud, a price within [min_cpm, max_cpm], and no request in flight.
    val ok = ch != null && head.trim().length >= 3 && b >= d.i("min_bud") &&
        c >= d.i("min_cpm") && c <= d.i("max_cpm") && !busy

    FullSheet("Новая кампания", onClose) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp, 6.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            if (chs.isEmpty()) Text(
                "У тебя нет каналов. Создай канал и опубликуй хотя бы один пост.",
                color = muted, fontSize = 14.sp
            ) else {
                Text("Канал", color = muted, fontSize = 13.sp)
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    chs.forEach {
                        AdChip(it.s("name"), it.s("id") == cid) {
                            // Post ids belong to a channel, so switching channel resets the
                            // selection to "channel only".
                            cid = it.s("id"); pid = 0
                        }
                    }
                }
                Text("Что показывать в ленте", color = muted, fontSize = 13.sp)
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    AdChip("Только канал", pid == 0) { pid = 0 }
                    posts.forEach { p ->
                        val t = p.s("t").ifBlank { "Пост ${p.i("id")}" }
                        AdChip(t.take(24), p.i("id") == pid) { pid = p.i("id") }
                    }
                }
                Text("Заголовок", color = muted, fontSize = 13.sp)
                // The title is capped at 60 characters and the description below it at 160.
                Field(head, { head = it.take(60) }, "Например: Новости без воды")
                Text("Описание (необязательно)", color = muted, fontSize = 13.sp)
                Field(text, { text = it.take(160) }, "Коротко о канале", singleLine = false)
                Text(
                    "Бюджет, Ш (от ${d.i("min_bud")})", color = muted, fontSize = 13.sp
                )
                Field(bud, { v -> bud = v.filter { it.isDigit() }.take(7) }, "Бюджет")
                Text(
                    "Цена за 1000 показов, Ш (от ${d.i("min_cpm")} до ${d.i("max_cpm")})",
                    color = muted, fontSize = 13.sp
                )
                Field(cpm, { v -> cpm = v.filter { it.isDigit() }.take(5) }, "Цена за 1000")
                Text(
                    "Примерно ${fmtN(est)} показов. Баланс: ${fmtN(d.i("bal").toLong())} Ш. " +
                            "Бюджет списывается сразу и возвращается при отклонении или остановке.",
                    color = dim, fontSize = 13.sp
                )
                AdBtn(
                    "Отправить на проверку", blue, ok
                ) {
                    // busy disables the button until the request settles, which blocks double
                    // submission. The error callback shows the message and clears busy so the user
                    // can retry.
                    busy = true
                    vm.call(
                        "/api/mod/ads",
                        JSONObject().put("act", "new").put("cid", cid).put("pid", pid)
                            .put("head", head.trim()).put("text", text.trim()).put("bud", b).put("cpm", c),
                        { vm.toast(it); busy = false }
                    ) { _ -> busy = false; onDone() }
                }
            }
            // Bottom spacing so the last control is not flush with the sheet edge when scrolled.
            Spacer(Modifier.height(30.dp))
        }
    }
}
