/*
 * Shows a full-sheet screen for topping up the in-app currency with a payment checked by
 * screenshot. On first composition it loads one JSON object from "/api/mod/prime" into state.
 * Everything below is redrawn from that object plus three local states: the chosen pack id, a busy
 * flag and a sent flag. Tapping a tile only changes the chosen id. The pay button opens the
 * response's donate_url. The screenshot button launches an image picker, whose result is
 * re-encoded as JPEG and handed to vm.primePay with the pack id.
 */
package wtf.gde.messenger.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.json.JSONObject
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.o
import wtf.gde.messenger.list
import wtf.gde.messenger.s

@Composable
fun ShkBuyScreen(vm: AppVm, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val uri = LocalUriHandler.current
    // Holds the whole server response. It stays null until the request's callback runs, and until
    // then the sheet shows only the loading text.
    var d by remember { mutableStateOf<JSONObject?>(null) }
    // Id of the chosen pack. "m" is only a default, replaced by the first listed id when the
    // response has no pack with it.
    var pack by remember { mutableStateOf("m") }
    // True from the start of an upload until primePay reports back. It disables the screenshot
    // button and swaps its label.
    var busy by remember { mutableStateOf(false) }
    // Set once an upload succeeds, so the pending notice appears at once. The effect below runs
    // only once while the screen stays composed, so the response is never fetched again.
    var sent by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        vm.call("/api/mod/prime") {
            d = it
            // The pack shown is the one uploaded: without the default among the packs, the first is picked.
            val ids = it.list("packs").map { p -> p.s("id") }
            if (pack !in ids) ids.firstOrNull()?.let { f -> pack = f }
        }
    }

    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { u ->
        if (u != null) {
            // Cancelling the picker gives a null uri and does nothing. An unreadable image ends
            // with a toast before busy is set, so the button stays enabled.
            val bmp = loadOriented(ctx, u, 1600)
            if (bmp == null) { vm.toast("Не удалось прочитать картинку"); return@rememberLauncherForActivityResult }
            val bo = ByteArrayOutputStream()
            // The picked image is always re-encoded as JPEG at quality 85 before upload, whatever
            // its source format.
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, bo)
            busy = true
            // The pack id is read when the picker returns, so it is the tile selected at that
            // moment. Busy is cleared on both outcomes, but sent is set only when ok is true.
            vm.primePay(bo.toByteArray(), "pack=$pack") { ok -> busy = false; if (ok) sent = true }
        }
    }

    FullSheet("Пополнить ШК", onClose) {
        val r = d
        if (r == null) { Box(Modifier.fillMaxSize().padding(top = 40.dp), contentAlignment = Alignment.TopCenter) { Text("Загрузка…", color = muted) }; return@FullSheet }
        // A blank currency label falls back to "ШК", and every amount line below uses cur.
        val on = r.optBoolean("on"); val cur = r.s("cur").ifBlank { "ШК" }; val pub = r.s("pub")
        val packs: JSONArray? = r.optJSONArray("packs")
        val list = if (packs != null) (0 until packs.length()).map { packs.getJSONObject(it) } else emptyList()
        // If no pack has the chosen id, the instructions use the first pack while no tile is drawn
        // as selected. With no packs at all, sel is null and the whole payment block is skipped.
        val sel = list.find { it.s("id") == pack } ?: list.firstOrNull()
        // After a successful upload the local sent flag forces "pending". Otherwise a pay object
        // counts only when it has a "pack" key. Without that key, or without a pay object, the
        // status is empty and the normal steps show.
        val payStatus = if (sent) "pending" else r.o("pay")?.takeIf { it.has("pack") }?.s("status") ?: ""

        // With the on flag set, the credited amount is read from "shk_prime" instead of "shk". A
        // missing key gives 0 through optInt.
        fun gotShk(p: JSONObject) = p.optInt(if (on) "shk_prime" else "shk")

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 24.dp)
        ) {
            Column(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("${formatNum(r.optLong("balance").toInt())} $cur", color = textMain, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.height(6.dp))
                Text(
                    "Твой баланс. Курс: 1 ₽ = 1 $cur, на больших пакетах бонус." + if (on) " У тебя Prime: ещё +10% к каждому пополнению." else " С Noyr Prime каждое пополнение даёт ещё +10%.",
                    color = Color(0xFF9AA0AC), fontSize = 14.sp, textAlign = TextAlign.Center
                )
            }

            PrimeLabel("Пакет")
            // grid 2 columns
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Rows hold two tiles each. With an odd count, the last row holds one tile, which
                // spans the full row width through weight(1f).
                list.chunked(2).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        for (p in row) {
                            val selP = pack == p.s("id")
                            val rub = p.optInt("rub"); val base = p.optInt("shk")
                            // The bonus is always taken from plain "shk", even when gotShk reads
                            // "shk_prime". For example, rub 1000 and shk 1100 give (1.1 - 1) * 100
                            // = 10, shown as "+10%". A zero or negative bonus shows no suffix.
                            val bonus = Math.round((base.toDouble() / rub - 1) * 100).toInt()
                            Column(
                                Modifier.weight(1f)
                                    .clip(RoundedCornerShape(16.dp))
                                    .background(Color(if (selP) 0x1FE6E8EE else 0x0FFFFFFF))
                                    .border(1.5.dp, if (selP) Color(0xFFE6E8EE) else Color(0x1FFFFFFF), RoundedCornerShape(16.dp))
                                    .clickable { pack = p.s("id") }
                                    .padding(horizontal = 8.dp, vertical = 14.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Top
                            ) {
                                Text("${formatNum(rub)} ₽", color = textMain, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                                Text(
                                    "${formatNum(gotShk(p))} $cur" + if (bonus > 0) " · +$bonus%" else "",
                                    color = Color(0xFF9AA0AC), fontSize = 12.5.sp, textAlign = TextAlign.Center
                                )
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(12.dp))

            if (sel != null) {
                // Pending hides the steps and all three buttons, so no second screenshot can be
                // sent from this view.
                if (payStatus == "pending") {
                    Text(
                        "Заявка на проверке. Обычно подтверждаем в течение нескольких часов, $cur зачислятся сами.",
                        color = Color(0xFFDFE2EA), fontSize = 14.sp, lineHeight = 20.sp,
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                            .background(Color(0x12FFFFFF)).padding(14.dp)
                    )
                } else {
                    // Status "no" adds a warning above the usual steps. Any other non-pending
                    // status, empty included, shows just the steps.
                    if (payStatus == "no") {
                        Text(
                            "Прошлый платёж не нашли. Проверь, что в комментарии указан твой ID, и приложи скриншот ещё раз.",
                            color = Color(0xFFFFB3B8), fontSize = 14.sp, lineHeight = 20.sp,
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                                .background(Color(0x24FF5F6B)).padding(14.dp)
                        )
                        Spacer(Modifier.height(10.dp))
                    }
                    Text(
                        "1. Оплати ${formatNum(sel.optInt("rub"))} ₽ по ссылке. В комментарии напиши свой ID: $pub\n" +
                        "2. Вернись сюда и приложи скриншот оплаты\n" +
                        "3. Мы проверим вручную и зачислим ${formatNum(gotShk(sel))} $cur",
                        color = Color(0xFFCFD3DC), fontSize = 14.sp, lineHeight = 21.sp
                    )
                    Spacer(Modifier.height(12.dp))
                    PrimeBtn("Оплатить ${formatNum(sel.optInt("rub"))} ₽", primary = true) {
                        val u = r.s("donate_url")
                        // A blank donate_url makes the button do nothing. An exception from
                        // opening the link becomes a toast instead of propagating.
                        if (u.isNotBlank()) try { uri.openUri(u) } catch (_: Exception) { vm.toast("Не получилось открыть ссылку") }
                    }
                    Spacer(Modifier.height(10.dp))
                    PrimeBtn("Скопировать ID $pub", primary = false) {
                        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("id", pub))
                        vm.toast("ID скопирован")
                    }
                    Spacer(Modifier.height(10.dp))
                    PrimeBtn(if (busy) "Отправляю…" else "Приложить скриншот оплаты", primary = false, enabled = !busy) {
                        // The picked image comes back through the launcher declared above, which
                        // does the encoding and upload.
                        pick.launch("image/*")
                    }
                }
            }

            Spacer(Modifier.height(14.dp))
            Text(
                "Оплата как донат. $cur это внутренняя валюта Noyr: её нельзя вывести обратно в рубли.",
                color = Color(0xFF7F8593), fontSize = 12.5.sp, lineHeight = 17.sp
            )
        }
    }
}

/**
 * Inserts a space after every digit that is followed by a whole multiple of three digits up to the
 * end. So 1234567 becomes "1 234 567", while 999 is unchanged.
 */
private fun formatNum(v: Int): String = v.toString().replace(Regex("(\\d)(?=(\\d{3})+$)"), "$1 ")
