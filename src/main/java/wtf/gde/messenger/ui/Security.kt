/*
 * Shows the account's security screen: it confirms QR logins for other devices, lists active
 * sessions with controls to end them, and shows recent ended sessions and QR login events.
 * loadSecurity fetches /api/me/sessions and fills four MutableState holders that the screen reads.
 * It runs once when the screen opens and again after each successful QR confirmation or session
 * kill. A QR code can come from the scan sheet or from a pasted link. Both go through confirmQr,
 * which uses parseQid to extract the id before posting to /api/qr/confirm. Ending a session takes
 * two taps: askKill holds the pending target and clears itself after three seconds.
 */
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
import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.b
import wtf.gde.messenger.s
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formats a timestamp given in seconds; it is multiplied by 1000 before comparing with the current
 * time in milliseconds.
 */
private fun fmtTs(ts: Long): String {
    // Zero or negative means no time, so callers show nothing.
    if (ts <= 0) return ""
    val now = System.currentTimeMillis(); val d = Date(ts*1000)

    // Example: a ts 120 seconds old is not under 90, but is under 3600, so it shows 120000/60000 =
    // 2 minutes. Anything an hour or older is printed as a Russian-locale date. A ts in the future
    // gives a negative age and lands in the first branch.
    return when {
        (now - ts*1000).let { it/1000 < 90 } -> "только что"
        (now - ts*1000).let { it/1000 < 3600 } -> "${(now-ts*1000)/60000} мин назад"
        else -> SimpleDateFormat("d MMM, HH:mm", Locale("ru")).format(d)
    }
}

/**
 * Every listed name and any other value map to the same icon name, "user".
 */
private fun devIcon(icon: String): String = when (icon) {
    "iphone", "android", "ubuntu", "mac", "ipad", "linux", "windows" -> "user"
    else -> "user"
}

// Extracts the QR login id from a link containing "/qr/<id>" or from a bare id.
fun parseQid(raw: String): String {
    val t = raw.trim()
    // A link is tried first: the id is the 6 to 80 letters, digits, underscores or hyphens after
    // "/qr/". Any text after that run is ignored.
    val m = Regex("/qr/([A-Za-z0-9_-]{6,80})").find(t)
    if (m != null) return m.groupValues[1]
    // Without a link, the whole trimmed input must itself be such an id. Otherwise the result is
    // empty, which confirmQr treats as "not a login QR code".
    return if (Regex("^[A-Za-z0-9_-]{6,80}$").matches(t)) t else ""
}

@Composable
fun SecurityScreen(vm: AppVm, onClose: () -> Unit) {
    // Stays false until the first load finishes. It is never reset, so later reloads keep the old
    // list on screen until new data arrives.
    val loaded = remember { mutableStateOf(false) }
    val items = remember { mutableStateOf(listOf<Sess>()) }
    val ended = remember { mutableStateOf(listOf<JSONObject>()) }
    val events = remember { mutableStateOf(listOf<JSONObject>()) }
    // Holds the session id awaiting a second tap, the literal "all" for the end-all-others button,
    // or empty when nothing is pending. Only one prompt can be armed at a time.
    val askKill = remember { mutableStateOf("") }
    val qrLink = remember { mutableStateOf("") }
    val qrBusy = remember { mutableStateOf(false) }
    // While true, the scan sheet is shown on top of this screen.
    val scan = remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()
    // Keyed on Unit, so the first load runs once each time the screen enters composition.
    LaunchedEffect(Unit) { loadSecurity(vm, items, ended, events, loaded) }

    // Shared by the paste field and the scan sheet, so both paths validate and submit the same
    // way.
    fun confirmQr(raw: String) {
        val q = parseQid(raw)
        if (q.isEmpty()) { vm.toast("Не похоже на QR-код входа"); return }
        // Disables the confirm button and changes its label until either callback clears it again.
        qrBusy.value = true
        // The first callback handles failure: it clears the busy flag and toasts its argument. The
        // second handles success.
        vm.call("/api/qr/confirm", JSONObject().put("qid", q),
            { qrBusy.value = false; vm.toast(it) },
            { o ->
                qrBusy.value = false; qrLink.value = ""
                // The device name is appended after a colon only when the response carries a
                // non-blank dev. The list is then reloaded so the new session appears.
                val dn = o.s("dev"); val s = if (dn.isNotBlank()) ": $dn" else ""
                vm.toast("Устройство подключено$s"); loadSecurity(vm, items, ended, events, loaded)
            })
    }

    FullSheet("Безопасность", onClose) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {

            Text("Привязать устройство по QR", color = textMain, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("Открой страницу входа на компьютере, выбери QR и отсканируй код этим телефоном. Можно вставить и ссылку с кодом.",
                color = muted, fontSize = 13.sp)

            Box(modifier = Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(25.dp))
                .background(Color(0xFFE6E8EE)).clickable { scan.value = true },
                contentAlignment = Alignment.Center) {
                Text("Сканировать QR", color = Color(0xFF0A0A0C), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            Field(qrLink.value, { qrLink.value = it }, "или вставь ссылку https://…/qr/…",
                Modifier.fillMaxWidth(), true)
            // The confirm button exists only while the field has non-blank text. A successful
            // confirm empties the field, which also removes the button.
            if (qrLink.value.isNotBlank()) {
                Box(modifier = Modifier.fillMaxWidth().height(46.dp).clip(RoundedCornerShape(23.dp))
                    .background(card).clickable(enabled = !qrBusy.value) { confirmQr(qrLink.value) },
                    contentAlignment = Alignment.Center) {
                    Text(if (qrBusy.value) "Подожди…" else "Подтвердить вход на компьютере",
                        color = textMain, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }

            Spacer(Modifier.height(4.dp))
            Text("Устройства", color = textMain, fontSize = 18.sp, fontWeight = FontWeight.Bold)

            if (!loaded.value) Text("Загружаю…", color = muted, fontSize = 15.sp)
            else {
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(card)) {
                    items.value.forEach { s ->
                        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(38.dp).clip(RoundedCornerShape(11.dp)).background(card2), contentAlignment = Alignment.Center) {
                                // The current session's icon is tinted green, and all others are
                                // muted.
                                Ico(devIcon(s.icon), 20.dp, if (s.cur) green else muted)
                            }
                            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                                // The browser is appended with a separator only when present, so a
                                // session without one shows just the device name.
                                val title = s.dev + (if (s.br.isNotBlank()) " · ${s.br}" else "")
                                Text(title, color = textMain, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                                val sub = buildString {
                                    // The current session shows a fixed label instead of its time.
                                    // The IP is appended only when non-blank.
                                    append(if (s.cur) "это устройство" else fmtTs(s.ts))
                                    if (s.ip.isNotBlank()) append(" · ${s.ip}")
                                }
                                Text(sub, color = muted, fontSize = 13.sp)
                            }
                            // The current session gets no end control.
                            if (!s.cur) {
                                Text(
                                    if (askKill.value == s.id) "Точно?" else "Завершить",
                                    color = red, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                                    modifier = Modifier.clickable {
                                        // The first tap only arms the prompt for this row, and a
                                        // second tap within the window sends the kill. Tapping
                                        // another row re-arms the prompt for that row.
                                        if (askKill.value != s.id) { askKill.value = s.id
                                            // Drop the confirmation prompt again after a pause
                                            scope.launch {
                                                delay(3000)
                                                // The reset checks the value first, so it only
                                                // clears a prompt that is still for this session. If
                                                // another prompt was armed in the meantime, it is
                                                // left alone.
                                                if (askKill.value == s.id) askKill.value = ""
                                            }
                                        } else {
                                            askKill.value = ""
                                            // Only a success callback is given. On success the
                                            // list is reloaded, so the killed session disappears.
                                            vm.call("/api/me/sessions/kill", JSONObject().put("id", s.id)) {
                                                vm.toast("Сеанс завершён"); loadSecurity(vm, items, ended, events, loaded)
                                            }
                                        }
                                    }.padding(6.dp))
                            }
                        }
                    }
                }
                // Counts non-current sessions; the bulk button is hidden when only this device
                // remains.
                val others = items.value.count { !it.cur }
                if (others > 0) {
                    Text(
                        if (askKill.value == "all") "Точно завершить все остальные?" else "Завершить все остальные сеансы",
                        color = red, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clickable {
                            // This uses the same two-tap pattern as each row, with "all" as the
                            // pending marker.
                            if (askKill.value != "all") {
                                askKill.value = "all"
                                // Drop the confirmation prompt again after a pause
                                scope.launch {
                                    delay(3000)
                                    if (askKill.value == "all") askKill.value = ""
                                }
                            }
                            else {
                                askKill.value = ""
                                // Sends all_other instead of an id, so the current session is
                                // kept.
                                vm.call("/api/me/sessions/kill", JSONObject().put("all_other", true)) {
                                    vm.toast("Остальные сеансы завершены"); loadSecurity(vm, items, ended, events, loaded)
                                }
                            }
                        }.padding(6.dp))
                }

                if (ended.value.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp)); Text("Завершённые сеансы", color = textMain, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(card)) {
                        // At most 15 entries are drawn, in the order the server returned them.
                        ended.value.take(15).forEach { e ->
                            Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp)) {
                                Text(e.s("dev") + (if (e.s("browser").isNotBlank()) " · ${e.s("browser")}" else ""), color = textMain, fontSize = 15.sp)
                                // A missing ended time reads as 0 through optLong, so fmtTs yields
                                // "" and only the prefix is shown.
                                Text("вышел ${fmtTs(e.optLong("ended"))}" + (if (e.s("by").isNotBlank()) " · ${e.s("by")}" else ""), color = muted, fontSize = 12.5.sp)
                            }
                        }
                    }
                }
                if (events.value.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp)); Text("Входы по QR", color = textMain, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(card)) {
                        events.value.take(15).forEach { e ->
                            Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp)) {
                                Text(e.s("dev"), color = textMain, fontSize = 15.sp)
                                // A missing ts gives an empty time. The confirming device is
                                // appended only when from is non-blank.
                                Text(fmtTs(e.optLong("ts")) + (if (e.s("from").isNotBlank()) " · подтверждено с ${e.s("from")}" else ""), color = muted, fontSize = 12.5.sp)
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    if (scan.value) {
        // A result first closes the scan sheet, then goes through confirmQr. If the result cannot
        // be parsed, the toast appears with the sheet already closed.
        QrScanSheet({ scan.value = false }, { raw -> scan.value = false; confirmQr(raw) })
    }
}

/**
 * Replaces all four lists and sets loaded, but only inside the success callback. Without a
 * response, the states keep their previous values.
 */
private fun loadSecurity(vm: AppVm, items: MutableState<List<Sess>>, ended: MutableState<List<JSONObject>>, events: MutableState<List<JSONObject>>, loaded: MutableState<Boolean>) {
    vm.call("/api/me/sessions") { d ->
        val a = d.optJSONArray("items"); val out = mutableListOf<Sess>()
        // A missing items array yields an empty session list rather than keeping the old one.
        if (a != null) for (i in 0 until a.length()) {
            val o = a.getJSONObject(i)
            // Each element becomes one Sess, built from its id, current, dev, os, browser, icon,
            // ip, ts and via keys in constructor order.
            out += Sess(o.s("id"), o.b("current"),
                o.s("dev"), o.s("os"), o.s("browser"), o.s("icon"),
                o.s("ip"), o.optLong("ts"), o.s("via"))
        }
        items.value = out
        // A missing ended or events array becomes an empty list, so its section disappears from
        // the screen.
        val endedArr = d.optJSONArray("ended"); ended.value = endedArr?.let { ea -> (0 until ea.length()).map { ea.getJSONObject(it) } } ?: emptyList()
        val evArr = d.optJSONArray("events"); events.value = evArr?.let { ea -> (0 until ea.length()).map { ea.getJSONObject(it) } } ?: emptyList()
        // Set last, after all lists are assigned.
        loaded.value = true
    }
}

/**
 * The QR scanner. There is no camera to scan with here (see README): this stand-in takes what the code says,
 * pasted or typed, and hands it on as a scan would.
 */
@Composable
fun QrScanSheet(onClose: () -> Unit, onResult: (String) -> Unit) {
    var raw by remember { mutableStateOf("") }
    FullSheet("Сканер QR", onClose) {
        Column(Modifier.padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Камера недоступна. Введите то, что в QR-коде.", color = muted, fontSize = 14.sp)
            // Every edit is trimmed, so leading and trailing spaces never reach the field's value.
            Field(raw, { raw = it.trim() }, "https://…/qr/…")
            // Done stays disabled while the value is blank. The value is handed over unchanged,
            // and confirmQr parses it.
            GBtn("Готово", enabled = raw.isNotBlank()) { onResult(raw) }
        }
    }
}
