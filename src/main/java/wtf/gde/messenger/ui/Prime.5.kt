package wtf.gde.messenger.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.Fx
import wtf.gde.messenger.o
import wtf.gde.messenger.s

private val PrimeInk = Color(0xFF0E0F12)

@Composable
fun PrimeScreen(vm: AppVm, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val data = remember { mutableStateOf<JSONObject?>(null) }
    // "m" and "y" match the keys under "plans" and the keys in the plan picker below.
    val plan = remember { mutableStateOf("m") }
    val nick = remember { mutableStateOf("") }
    val glow = remember { mutableStateOf(false) }
    val icon = remember { mutableStateOf("star") }
    val nick2 = remember { mutableStateOf("") }
    val style = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val sent = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        loadPrimeScreen(vm, data, nick, nick2, style, glow, icon)
        // A failed profile refresh is ignored, so the sheet still shows what loadPrimeScreen
        // returned.
        try {
            vm.loadMe()
        } catch (e: Exception) {
            // refreshing the profile is best-effort
        }
    }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { u ->
        if (u == null) return@rememberLauncherForActivityResult
        val bm = loadOriented(ctx, u, 1600)
        if (bm == null) {
            vm.toast("Не удалось прочитать картинку")
            return@rememberLauncherForActivityResult
        }
        val bo = ByteArrayOutputStream()
        // The bitmap is re-encoded as JPEG quality 85, so the upload is JPEG whatever format was
        // picked.
        bm.compress(Bitmap.CompressFormat.JPEG, 85, bo)
        busy.value = true
        // The plan key is sent as "plan=m" or "plan=y". busy is set before the call and cleared in
        // the callback whether or not the upload succeeded.
        vm.primePay(bo.toByteArray(), "plan=" + plan.value) { ok ->
            busy.value = false
            if (ok) sent.value = true
        }
    }
    FullSheet("Noyr Prime", onClose = onClose) {
        val r = data.value
        // Until the first load fills data, only the loading text is shown and the rest of the
        // sheet is skipped.
        if (r == null) {
            Box(Modifier.fillMaxSize().padding(top = 40.dp), contentAlignment = Alignment.TopCenter) {
                Text("Загрузка…", color = muted)
            }
            return@FullSheet
        }
        val on = r.optBoolean("on", false)
        val forever = r.optBoolean("forever", false)
        // until is in seconds and is multiplied by 1000 as a Long before it becomes a Date. It is
        // read only when on is true and forever is false.
        val until = r.optLong("until", 0L)
        val plans = r.o("plans")
        // The 199/1990 fallbacks apply only when the plan object itself is missing. optInt returns
        // 0 for a plan that exists but has no "rub".
        val rubM = plans?.o("m")?.optInt("rub") ?: 199
        val rubY = plans?.o("y")?.optInt("rub") ?: 1990
        val rub = if (plan.value == "y") rubY else rubM
        // The local sent flag overrides the server status, so the pending note appears as soon as
        // an upload succeeds. It lasts until this state is recreated and the data is loaded again.
        val status = if (sent.value) "pending" else r.o("pay")?.s("status").orEmpty()
        val pub = r.s("pub")
        // A missing "colors" or "icons" array gives an empty list. Then only the "no colour"
        // swatch is shown, and no icon choices.
        val colors = r.optJSONArray("colors")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
        val icons = r.optJSONArray("icons")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            Column(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.size(96.dp).clip(CircleShape).background(primeSilverBrush).border(1.dp, Color(0x4DFFFFFF), CircleShape), contentAlignment = Alignment.Center) {
                    Ico("star", 46.dp, PrimeInk)
                }
                Spacer(Modifier.height(14.dp))
                Text("Noyr Prime", color = textMain, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.height(6.dp))
                Text(
                    if (on) {
                        // The Russian locale gives Russian month names for the MMMM field.
                        if (forever) "Подписка активна навсегда" else "Подписка активна до " + SimpleDateFormat("d MMMM yyyy", Locale("ru")).format(Date(until * 1000L))
                    } else "Серебряная звезда, свой стиль ника и скидки на ШК",
                    color = Color(0xFF9AA0AC), fontSize = 14.5.sp, textAlign = TextAlign.Center,
                )
                if (on) {
                    Spacer(Modifier.height(10.dp))
                    Text("Prime включён", Modifier.clip(CircleShape).background(Color(0x24DCE1EB)).padding(horizontal = 12.dp, vertical = 5.dp), color = Color(0xFFE6E8EE), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
            if (on) {
                PrimeLabel("Мой ник")
                Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color(0x0DFFFFFF)).padding(14.dp), contentAlignment = Alignment.Center) {
                    NickText(vm.me?.display ?: "Ник", Fx(nick.value, nick2.value, style.value, glow.value, icon.value), 22.sp)
                }
                Spacer(Modifier.height(10.dp))
                Text("Цвет", color = Color(0xFF8E8E93), fontSize = 12.5.sp, modifier = Modifier.padding(bottom = 6.dp))
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // A leading "" is the "no colour" swatch, drawn with card2 and a close icon.
                    // With 10 colours that makes 11 swatches, laid out in rows of 5, 5 and 1.
                    for (row in (listOf("") + colors).chunked(5)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                            for (k in row) {
                                Box(
                                    Modifier.size(36.dp).clip(CircleShape)
                                        .background(if (k.isEmpty()) card2 else parseHex(k))
                                        .border(2.dp, if (nick.value == k) Color.White else Color.Transparent, CircleShape)
                                        .clickable { nick.value = k },
                                    contentAlignment = Alignment.Center,
                                ) { if (k.isEmpty()) Ico("close", 14.dp, muted) }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                // The whole row toggles glow, and so does the Toggle itself. Both write the same
                // state.
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color(0x0DFFFFFF)).clickable { glow.value = !glow.value }.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Свечение", Modifier.weight(1f), color = textMain, fontSize = 15.sp)
                    Toggle(glow.value) { glow.value = it }
                }
                Spacer(Modifier.height(12.dp))
                Text("Иконка рядом", color = Color(0xFF8E8E93), fontSize = 12.5.sp, modifier = Modifier.padding(bottom = 6.dp))
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Icons are shown in rows of 4. When nickIconPath returns null for a key, the
                    // tile is still shown and can be selected, but stays empty.
                    for (row in icons.chunked(4)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            for (k in row) {
                                val sel = icon.value == k
                                val tint = if (sel) PrimeInk else Color(0xFFE6E8EE)
                                Box(
                                    Modifier.size(46.dp).clip(RoundedCornerShape(12.dp))
                                        .background(if (sel) Color(0xFFE6E8EE) else Color(0x14FFFFFF))
                                        .clickable { icon.value = k },
                                    contentAlignment = Alignment.Center,
                                ) { Canvas(Modifier.size(22.dp)) { nickIconPath(k, size.width)?.let { drawPath(it, tint) } } }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(14.dp))
                // nick2 and style are never edited on this screen. They are sent back exactly as
                // loadPrimeScreen filled them.
                PrimeBtn("Сохранить ник", primary = true) {
                    vm.primeSaveNick(nick.value, nick2.value, style.value, glow.value, icon.value)
                }
            }
            PrimeLabel("Уже работает")
            for (it in PERKS_NOW) PerkRow(it, true)
            PrimeLabel("Скоро в Prime")
            for (it in PERKS_SOON) PerkRow(it, false)
            PrimeLabel(if (on) "Продлить подписку" else "Подключить")
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The regex puts one space before the last three digits, so 1990 becomes "1 990".
                // It inserts only one group, so 1990000 would become "1990 000".
                for ((k, lab, sub) in listOf(Triple("m", "$rubM ₽", "30 дней"), Triple("y", rubY.toString().replace(Regex("(\\d)(\\d{3})$"), "$1 $2") + " ₽", "год, дешевле на 17%"))) {
                    val sel = plan.value == k
                    Column(
                        Modifier.weight(1f).clip(RoundedCornerShape(16.dp))
                            .background(if (sel) Color(0x1FE6E8EE) else Color(0x0FFFFFFF))
                            .border(1.5.dp, if (sel) Color(0xFFE6E8EE) else Color(0x1FFFFFFF), RoundedCornerShape(16.dp))
                            .clickable { plan.value = k }
                            .padding(horizontal = 8.dp, vertical = 14.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(lab, color = textMain, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        Text(sub, color = Color(0xFF9AA0AC), fontSize = 12.5.sp, textAlign = TextAlign.Center)
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            // While a payment is pending, the payment steps are hidden. Status "no" shows the
            // warning above those steps instead of replacing them.
            if (status == "pending") {
                Text(
                    "Заявка на проверке. Обычно подтверждаем в течение нескольких часов, Prime включится сам.",
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color(0x12FFFFFF)).padding(14.dp),
                    color = Color(0xFFDFE2EA), fontSize = 14.sp, lineHeight = 20.sp,
                )
            } else {
                if (status == "no") {
                    Text(
                        "Прошлый платёж не нашли. Проверь, что в комментарии указан твой ID, и приложи скриншот ещё раз.",
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color(0x24FF5F6B)).padding(14.dp),
                        color = Color(0xFFFFB3B8), fontSize = 14.sp, lineHeight = 20.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                }
                Text(
                    "1. Оплати $rub ₽ по ссылке. В комментарии напиши свой ID: $pub\n2. Вернись сюда и приложи скриншот оплаты\n3. Мы проверим вручную и включим Prime",
                    color = Color(0xFFCFD3DC), fontSize = 14.sp, lineHeight = 21.sp,
                )
                Spacer(Modifier.height(4.dp))
                PrimeBtn((if (on) "Продлить " else "Оплатить ") + "$rub ₽", primary = true) {
                    // A blank donate_url makes the button do nothing. openUri throws when no app
                    // can open the link, and that is turned into a toast.
                    val u = r.s("donate_url")
                    if (u.isNotBlank()) {
                        try {
                            uriHandler.openUri(u)
                        } catch (e: Exception) {
                            vm.toast("Не получилось открыть ссылку")
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                PrimeBtn("Скопировать ID $pub", primary = false) {
                    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("id", pub))
                    vm.toast("ID скопирован")
                }
                Spacer(Modifier.height(10.dp))
                // The button stays disabled while an upload is in flight, so a second screenshot
                // can't be sent twice.
                PrimeBtn(if (busy.value) "Отправляю…" else "Приложить скриншот оплаты", primary = false, enabled = !busy.value) {
                    pick.launch("image/*")
                }
            }
            Spacer(Modifier.height(14.dp))
            Text(
                "Оплата как донат. После подтверждения подписка включается на выбранный срок и продлевается вперёд.",
                color = Color(0xFF7F8593), fontSize = 12.5.sp, lineHeight = 17.sp,
            )
        }
    }
}

/**
 * ic may be null for perks that have no icon.
 */
private data class Perk(val ic: String?, val t: String, val d: String)

private val PERKS_NOW = listOf(
    Perk("star", "Серебряная звезда", "Знак в ленте, чатах и профиле"),
    Perk("close", "Свой стиль ника", "17 иконок рядом, 10 цветов, свечение"),
    Perk(null, "Скидки на ШК", "гугл тайтлы, магазин развития и офис: 7 по 20%, 3 по 30%, навсегда на 12 месяце по 75%"),
)

private val PERKS_SOON = listOf(
    Perk(null, "Больше скидок", "Новые тайтлы и позиции в магазинах добавим после обновления"),
    Perk(null, "Бейдж в рейтинге", "«Живой рейтинг» видит, кто платит, но не за что"),
    Perk(null, "Значок донатера у тайтла", "Маленькая метка Prime под ним в ленте и поиске"),
)

// Infinite offsets resolve to the drawn area's width/height: top-right to bottom-left.
private val primeSilverBrush: Brush
    get() = Brush.linearGradient(
        0f to Color(0xFF8FA3B5), 0.25f to Color(0xFFF5FAFD), 0.5f to Color(0xFF3E4E5C), 0.75f to Color(0xFFEAF2F8), 1f to Color(0xFF6B8296),
        start = Offset(Float.POSITIVE_INFINITY, 0f), end = Offset(0f, Float.POSITIVE_INFINITY),
    )

@Composable
private fun PrimeLabel(t: String) {
    Text(t, color = Color(0xFFD7DCE3), fontSize = 12.5.sp, modifier = Modifier.padding(top = 16.dp, bottom = 8.dp))
}

@Composable
private fun PrimeBtn(text: String, primary: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    // enabled only affects clickability; a disabled button looks the same. The secondary brush
    // repeats one colour so both branches pass a Brush, which gives a flat fill.
    Box(
        Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(13.dp))
            .background(if (primary) Brush.linearGradient(listOf(Color(0xFFBFC8D4), Color(0xFF555F6B), Color(0xFFBFC8D4))) else Brush.linearGradient(listOf(Color(0x14FFFFFF), Color(0x14FFFFFF))))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = if (primary) PrimeInk else textMain, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis) }
}
