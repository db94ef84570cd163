/*
 * Renders the Noyr Prime subscription UI in Jetpack Compose: a banner that opens it, and a full
 * sheet that loads Prime data, lets an active subscriber restyle their nickname, and guides anyone
 * through paying and sending proof. PrimeScreen remembers every editable value in a MutableState
 * holder. loadPrimeScreen fills those holders once from the /api/mod/prime response through the
 * small setter helpers, and until then the sheet shows only a loading line. Paying means opening
 * the donate_url link, then picking a screenshot that is re-encoded as JPEG and handed to the view
 * model along with the chosen plan. A successful send switches the sheet to the pending notice;
 * PrimeLabel, PrimeBtn and PerkRow supply the section headers, buttons and perk lines.
 */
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.Fx
import wtf.gde.messenger.o
import wtf.gde.messenger.s

/**
 * Dark ink for anything drawn on a silver surface: the star in the banner and header, the icons of
 * live perks, the selected nickname icon and the text of primary buttons.
 */
private val PrimeInk = Color(0xFF0E0F12)

/** Perks that Prime already gives. */
private val PERKS_NOW = listOf(
    Perk("star", "Серебряная звезда", "Значок у ника в чатах, списках, профиле и подарках."),
    Perk("edit", "Свой стиль ника", "Цвет, свечение и иконка рядом с ником. Градиент, неон и переливы настраиваются в веб-версии."),
    Perk("gift", "Улучшение подарков дешевле", "Улучшение до уникального на 25% дешевле."),
    Perk("wallet", "Меньше комиссия", "Переводы ШК и продажа на маркете с комиссией ×0,6: вместо 5% будет 3%."),
    Perk("bag", "+10% ШК при пополнении", "При покупке ШК за рубли зачисляется на 10% больше."),
)

/** Perks announced as coming to Prime. */
private val PERKS_SOON = listOf(
    Perk("gift", "Подарок месяца", "Каждый месяц новый коллекционный подарок только для Prime."),
    Perk("cal", "Отложенные подарки", "Подарок придёт в нужную дату с открыткой, например на день рождения."),
    Perk("bag", "Алерты цен на маркете", "Пуш, когда нужный подарок появился ниже заданной цены."),
    Perk("chart", "Аналитика портфеля", "График стоимости подарков и прибыль от продаж."),
    Perk("star", "Темы и иконки приложения", "Цветные темы и альтернативные иконки Noyr."),
    Perk("user", "Статус рядом с ником", "Короткая подпись: «на связи», «в пути», «слушаю музыку»."),
    Perk("lock", "Скрытое «прочитано» и чаты под паролем", "Не показывать прочтение и закрыть выбранные диалоги PIN-кодом."),
    Perk("clock", "Автоответчик и «Не беспокоить»", "Ответ, пока тебя нет, и режимы по расписанию."),
    Perk("bubble", "Отложенные и исчезающие сообщения", "Отправка в нужное время и таймер на самоудаление."),
    Perk("doc", "Избранное без лимита", "Заметки себе, теги и поиск по ним."),
    Perk("music", "Плейлисты без лимита", "Больше плейлистов, кроссфейд и расширенный эквалайзер."),
    Perk("panel", "Больше каналов и статистика", "Расширенная статистика и увеличенный лимит каналов."),
    Perk("team", "Ранний доступ", "Бета-версии и голосование за следующие функции."),
)

/** Silver radial gradient, light at the centre and dark at the edge. */
private val PrimeSilverBrush: Brush
    get() = Brush.radialGradient(
        listOf(Color(0xFFFDFDFF), Color(0xFFB4BAC7), Color(0xFF5D6370))
    )


// Banner row with a gradient background, a star icon, title and subtitle text, and a chevron.
@Composable
fun PrimeBanner(on: Boolean, onClick: () -> Unit) = Row(
    Modifier.fillMaxWidth().padding(horizontal = 14.dp).clip(RoundedCornerShape(20.dp))
        .background(Brush.linearGradient(listOf(Color(0xFF2B2D35), Color(0xFF0E0F12))))
        .border(0.5.dp, Line2, RoundedCornerShape(20.dp)).clickable(onClick = onClick).padding(14.dp),
    verticalAlignment = Alignment.CenterVertically) {
    // The circle is filled with PrimeSilverBrush, whose getter builds a new radial brush on each
    // read; with default centre and radius the gradient spreads over this 42 dp circle.
    Box(Modifier.size(42.dp).clip(CircleShape).background(PrimeSilverBrush), Alignment.Center) { Ico("star", 22.dp, PrimeInk) }
    Spacer(Modifier.width(13.dp))
    // weight(1f) gives the text column only the width left between the icon and the chevron, so
    // long text wraps instead of pushing the chevron off the row.
    Column(Modifier.weight(1f)) {
        Text("Noyr Prime", color = textMain, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // The subtitle depends only on the on flag; the price in the inactive text is a literal
        // here, separate from the plans data that PrimeScreen reads.
        Text(if (on) "Подписка активна" else "199 ₽ в месяц: звезда у ника, свой стиль, скидки", color = Color(0xFF9AA0AC), fontSize = 13.sp)
    }
    Ico("chv", 16.dp, muted)
}


private data class Tier(
    val id: String,
    val name: String,
    val price: String,
    val period: String,
    val save: String?,
    val hot: Boolean,
    val gradient: List<Color>,
    val accent: Color,
    val glow: Color,
    val perks: List<Perk>,
)

private val TIERS = listOf(
    Tier(
        id = "month",
        name = "PRIME",
        price = "150",
        period = "₽ / месяц",
        save = null,
        hot = false,
        gradient = listOf(Color(0xFF241D40), Color(0xFF1A1530), Color(0xFF15102A)),
        accent = Color(0xFFB79CFF),
        glow = Color(0x338B6BFF),
        perks = listOf(
            Perk("sparkle", "NakamaFF + NakamaFG", "модерация + кадр памяти на каждом фото"),
            Perk("bolt", "GlowCharts", "неоновые свечи и метчики БД"),
            Perk("crown", "Значок PRIME", "в профиле и сообщениях"),
        ),
    ),
    Tier(
        id = "year",
        name = "PRIME · ГОД",
        price = "1 200",
        period = "₽ / год",
        save = "экономия 33%",
        hot = true,
        gradient = listOf(Color(0xFF332710), Color(0xFF1F1A0E), Color(0xFF16120A)),
        accent = Color(0xFFFFCE7A),
        glow = Color(0x33E2A93B),
        perks = listOf(
            Perk("sparkle", "NakamaFF + NakamaFG", "модерация + кадр памяти на каждом фото"),
            Perk("bolt", "GlowCharts", "неоновые свечи и метчики БД"),
            Perk("crown", "Значок PRIME", "в профиле и сообщениях"),
            Perk("sparkle", "Премиум-кадр активен", "GlowFrame доступен всегда"),
        ),
    ),
    Tier(
        id = "life",
        name = "PRIME · НАВСЕГДА",
        price = "4 000",
        period = "₽ один раз",
        save = "точка лимита",
        hot = false,
        gradient = listOf(Color(0xFF103A32), Color(0xFF0D1822), Color(0xFF0A1117)),
        accent = Color(0xFF6EE7C9),
        glow = Color(0x332BD39A),
        perks = listOf(
            Perk("sparkle", "NakamaFF + NakamaFG", "модерация + кадр памяти на каждом фото"),
            Perk("bolt", "GlowCharts", "неоновые свечи и метчики БД"),
            Perk("crown", "Значок PRIME", "в профиле и сообщениях"),
            Perk("sparkle", "Premium Voice", "белый шумодав навсегда"),
            Perk("text", "GoldenText", "кастомный просвечивающий текст"),
        ),
    ),
)

/**
 * Draws one perk line, and live picks the look: a silver tile, dark icon and white title for
 * current perks, or a faint tile, grey icon and grey title plus a bordered "скоро" tag for
 * announced ones.
 */
@Composable
private fun PerkRow(p: Perk, live: Boolean) {
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.Top) {
        // In the not-live branch both gradient stops share one translucent colour, so the tile
        // gets a flat faint fill while both branches stay of type Brush.
        Box(
            Modifier.size(34.dp).clip(RoundedCornerShape(10.dp))
                .background(
                    if (live) Brush.linearGradient(listOf(Color(0xFFD9DCE4), Color(0xFF8B92A1)))
                    else Brush.linearGradient(listOf(Color(0x14FFFFFF), Color(0x14FFFFFF))),
                ),
            contentAlignment = Alignment.Center,
        ) {
            Ico(p.icon, 19.dp, if (live) PrimeInk else Color(0xFF9AA0AC))
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(p.title, color = if (live) textMain else Color(0xFFCFD3DC), fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold)
            Text(p.text, color = Color(0xFF9AA0AC), fontSize = 13.sp, lineHeight = 18.sp)
        }
        // Only announced perks get the tag, with an 8 dp gap so it does not touch the weighted
        // text column.
        if (!live) {
            Spacer(Modifier.width(8.dp))
            Text(
                "скоро",
                Modifier.border(1.dp, Color(0x2EFFFFFF), CircleShape).padding(horizontal = 8.dp, vertical = 2.dp),
                color = Color(0xFF9AA0AC), fontSize = 11.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}


/**
 * Section header: the text is upper-cased before display, and its 18 dp top padding is what
 * separates consecutive sections in PrimeScreen.
 */
@Composable
internal fun PrimeLabel(t: String) = Text(
    t.uppercase(),
    color = Muted,
    fontSize = 12.5.sp,
    fontWeight = FontWeight.Medium,
    modifier = Modifier.padding(start = 2.dp, top = 18.dp, bottom = 6.dp),
)

/**
 * Full-width 50 dp button; primary draws a vertical silver gradient with PrimeInk text, the other
 * kind a flat Line fill with textMain text.
 */
@Composable
internal fun PrimeBtn(
    text: String,
    primary: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The secondary brush uses two identical Line stops, which gives a solid fill while bg keeps
    // one Brush type for background(bg).
    val bg = if (primary) Brush.verticalGradient(listOf(Color(0xFFF3F4F8), Color(0xFFB7BDCA)))
             else Brush.verticalGradient(listOf(Line, Line))
    // enabled only gates the click; colours stay the same, so a caller shows the disabled state
    // through its text, as PrimeScreen does with "Отправляю…".
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(15.dp))
            .background(bg)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text,
            color = if (primary) PrimeInk else textMain,
            fontSize = 16.5.sp,
            fontWeight = FontWeight.ExtraBold,
            modifier = Modifier.padding(horizontal = 10.dp),
        )
    }
}


/**
 * Keeps all screen state here and passes it down by reference: data holds the response, plan is
 * "m" or "y", nick, nick2, style, glow and icon are the nickname style being edited, busy marks an
 * upload in flight and sent records a successful upload.
 */
@Composable
fun PrimeScreen(vm: AppVm, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val data = remember { mutableStateOf<JSONObject?>(null) }
    val plan = remember { mutableStateOf("m") }
    val nick = remember { mutableStateOf("") }
    val glow = remember { mutableStateOf(false) }
    val icon = remember { mutableStateOf("star") }
    val nick2 = remember { mutableStateOf("") }
    val style = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val sent = remember { mutableStateOf(false) }
    // Keyed on Unit, so this runs once when the screen enters composition: it starts the Prime
    // data load, then calls vm.loadMe.
    LaunchedEffect(Unit) {
        loadPrimeScreen(vm, data, nick, nick2, style, glow, icon)
        try {
            vm.loadMe()
        } catch (e: Exception) {
            // refreshing the profile is best-effort
        }
    }
    // Result handler of the system content picker; a cancelled pick arrives as a null uri and is
    // ignored.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { u ->
        if (u == null) return@rememberLauncherForActivityResult
        // loadOriented gets the context, the picked uri and 1600; a null bitmap ends with a toast
        // and no upload.
        val bm = loadOriented(ctx, u, 1600)
        if (bm == null) {
            vm.toast("Не удалось прочитать картинку")
            return@rememberLauncherForActivityResult
        }
        val bo = ByteArrayOutputStream()
        // The bitmap is re-encoded as JPEG at quality 85 into memory, and those bytes are what
        // primePay receives.
        bm.compress(Bitmap.CompressFormat.JPEG, 85, bo)
        // busy is raised before the call and lowered in its callback whatever the outcome; while
        // raised, the attach button is disabled and reads "Отправляю…".
        busy.value = true
        // The plan is sent as "plan=m" or "plan=y", built from the selection at pick time, so
        // switching cards before picking changes what is sent.
        vm.primePay(bo.toByteArray(), "plan=" + plan.value) { ok ->
            busy.value = false
            // sent is set only on success and never cleared here; once true, status is forced to
            // "pending" for as long as this screen stays in composition.
            if (ok) sent.value = true
        }
    }
    FullSheet("Noyr Prime", onClose = onClose) {
        val r = data.value
        // Until loadPrimeScreen stores the response, data is null and the sheet shows only the
        // loading text; the early return skips all the layout below.
        if (r == null) {
            Box(Modifier.fillMaxSize().padding(top = 40.dp), contentAlignment = Alignment.TopCenter) {
                Text("Загрузка…", color = muted)
            }
            return@FullSheet
        }
        // Missing flags count as off: optBoolean gives false and optLong gives 0 for absent keys.
        val on = r.optBoolean("on", false)
        val forever = r.optBoolean("forever", false)
        val until = r.optLong("until", 0L)
        val plans = r.o("plans")
        // Prices come from the rub values under plans.m and plans.y, falling back to 199 and 1990
        // when plans or that plan entry is absent; rub then follows the selected card.
        val rubM = plans?.o("m")?.optInt("rub") ?: 199
        val rubY = plans?.o("y")?.optInt("rub") ?: 1990
        val rub = if (plan.value == "y") rubY else rubM
        // A successful upload in this session wins over the response; otherwise the pay entry
        // counts only when it has a plan key, and any gap yields "". "pending" shows the waiting
        // note, "no" shows the red retry note above the steps, anything else shows just the steps.
        val status = if (sent.value) "pending" else r.o("pay")?.takeIf { it.has("plan") }?.s("status").orEmpty()
        val pub = r.s("pub")
        // A missing colors or icons array becomes an empty list, leaving only the "нет" swatch and
        // an empty icon grid.
        val colors = r.optJSONArray("colors")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
        val icons = r.optJSONArray("icons")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            Column(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.size(96.dp).clip(CircleShape).background(PrimeSilverBrush).border(1.dp, Color(0x4DFFFFFF), CircleShape), contentAlignment = Alignment.Center) {
                    Ico("star", 46.dp, PrimeInk)
                }
                Spacer(Modifier.height(14.dp))
                Text("Noyr Prime", color = textMain, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.height(6.dp))
                Text(
                    if (on) {
                        // until is read as seconds and multiplied by 1000 for Date; the pattern
                        // prints day, full month name and year in Russian, and forever skips the
                        // date.
                        if (forever) "Подписка активна навсегда" else "Подписка активна до " + SimpleDateFormat("d MMMM yyyy", Locale("ru")).format(Date(until * 1000L))
                    } else "Серебряная звезда, свой стиль ника и скидки на ШК",
                    color = Color(0xFF9AA0AC), fontSize = 14.5.sp, textAlign = TextAlign.Center,
                )
                if (on) {
                    Spacer(Modifier.height(10.dp))
                    Text("Prime включён", Modifier.clip(CircleShape).background(Color(0x24DCE1EB)).padding(horizontal = 12.dp, vertical = 5.dp), color = Color(0xFFE6E8EE), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
            // The nickname editor appears only while the subscription is active.
            if (on) {
                PrimeLabel("Мой ник")
                Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color(0x0DFFFFFF)).padding(14.dp), contentAlignment = Alignment.Center) {
                    // The preview is built from the state being edited, so every swatch, toggle or
                    // icon tap shows at once; nothing is sent until "Сохранить ник" is tapped.
                    NickText(vm.me?.display ?: "Ник", Fx(nick.value, nick2.value, style.value, glow.value, icon.value), 22.sp)
                }
                Spacer(Modifier.height(10.dp))
                Text("Цвет", color = Muted, fontSize = 12.5.sp, modifier = Modifier.padding(bottom = 6.dp))
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // A leading "" is the "no colour" swatch, drawn with card2 and the word "нет".
                    // With 10 colours that makes 11 swatches, laid out in rows of 5, 5 and 1.
                    for (row in (listOf("") + colors).chunked(5)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                            for (k in row) {
                                // A swatch gets the white ring when its value equals nick; tapping
                                // stores that value, so the "нет" swatch stores "" and clears the
                                // colour.
                                Box(
                                    Modifier.size(36.dp).clip(CircleShape)
                                        .background(if (k.isEmpty()) card2 else parseHex(k))
                                        .border(2.dp, if (nick.value == k) Color.White else Color.Transparent, CircleShape)
                                        .clickable { nick.value = k },
                                    contentAlignment = Alignment.Center,
                                ) { if (k.isEmpty()) Text("нет", color = muted, fontSize = 11.sp) }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                // Clicking anywhere on the row flips glow, and the Toggle writes the same state,
                // so either target works.
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color(0x0DFFFFFF)).clickable { glow.value = !glow.value }.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Свечение", Modifier.weight(1f), color = textMain, fontSize = 15.sp)
                    Toggle(glow.value) { glow.value = it }
                }
                Spacer(Modifier.height(12.dp))
                Text("Иконка рядом", color = Muted, fontSize = 12.5.sp, modifier = Modifier.padding(bottom = 6.dp))
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Icons go four to a row, so the last row may hold fewer.
                    for (row in icons.chunked(4)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            for (k in row) {
                                // The selected tile inverts: a light background with the path in
                                // PrimeInk, while the others get a faint tile and a light path.
                                val sel = icon.value == k
                                val tint = if (sel) PrimeInk else Color(0xFFE6E8EE)
                                // nickIconPath receives the icon key and the canvas width; when it
                                // returns null the tile stays empty.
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
                // Sends all five style values; nick2 and style have no controls on this screen, so
                // they go back exactly as loaded.
                PrimeBtn("Сохранить ник", primary = true) {
                    vm.primeSaveNick(nick.value, nick2.value, style.value, glow.value, icon.value)
                }
            }
            // The same PerkRow draws both lists, with live true for PERKS_NOW and false for
            // PERKS_SOON.
            PrimeLabel("Уже работает")
            for (it in PERKS_NOW) PerkRow(it, true)
            PrimeLabel("Скоро в Prime")
            for (it in PERKS_SOON) PerkRow(it, false)
            // The heading reads "Продлить подписку" for active subscribers and "Подключить"
            // otherwise; the plan cards below appear in both cases.
            PrimeLabel(if (on) "Продлить подписку" else "Подключить")
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The yearly label groups only the last three digits: 1990 becomes "1 990" and
                // 12000 becomes "12 000", while a three-digit number like 199 is left as is; the
                // monthly label prints rubM unchanged.
                for ((k, lab, sub) in listOf(Triple("m", "$rubM ₽", "30 дней"), Triple("y", rubY.toString().replace(Regex("(\\d)(\\d{3})$"), "$1 $2") + " ₽", "год, дешевле на 17%"))) {
                    // Selection is a plain string compare with plan, so the "m" card is
                    // highlighted when the sheet first opens.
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
            // While a request is pending, the steps and all three payment buttons are hidden, so
            // no second screenshot can be attached until the status changes.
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
                // The label shows the selected price; tapping opens donate_url through the URI
                // handler, does nothing when that field is blank, and turns an exception while
                // opening into a toast.
                PrimeBtn((if (on) "Продлить " else "Оплатить ") + "$rub ₽", primary = true) {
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
                // Copies pub to the clipboard as plain text labelled "id", the same value the
                // steps ask the user to put in the payment comment.
                PrimeBtn("Скопировать ID $pub", primary = false) {
                    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("id", pub))
                    vm.toast("ID скопирован")
                }
                Spacer(Modifier.height(10.dp))
                // Opens the picker filtered to image MIME types; the chosen file goes to the pick
                // handler above.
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


private fun getD(d: MutableState<JSONObject?>) = d.value

/**
 * Assignment is a statement in Kotlin, so each setter wraps it in run to use an expression body;
 * the result is Unit.
 */
private fun setD(d: MutableState<JSONObject?>, v: JSONObject?) = run { d.value = v }

private fun getPlan(plan: MutableState<String>) = plan.value

private fun setPlan(plan: MutableState<String>, v: String) = run { plan.value = v }

private fun getNc(nc: MutableState<String>) = nc.value

private fun setNc(nc: MutableState<String>, v: String) = run { nc.value = v }

private fun getNglow(nglow: MutableState<Boolean>) = nglow.value

private fun setNglow(nglow: MutableState<Boolean>, v: Boolean) = run { nglow.value = v }

private fun getNic(nic: MutableState<String>) = nic.value

private fun setNic(nic: MutableState<String>, v: String) = run { nic.value = v }

private fun getNc2(nc2: MutableState<String>) = nc2.value

private fun setNc2(nc2: MutableState<String>, v: String) = run { nc2.value = v }

private fun getNst(nst: MutableState<String>) = nst.value

private fun setNst(nst: MutableState<String>, v: String) = run { nst.value = v }

private fun getBusy(busy: MutableState<Boolean>) = busy.value

private fun setBusy(busy: MutableState<Boolean>, v: Boolean) = run { busy.value = v }

private fun getSent(sent: MutableState<Boolean>) = sent.value

private fun setSent(sent: MutableState<Boolean>, v: Boolean) = run { sent.value = v }

// Fetches the prime data and fills the name-style fields; a blank icon falls back to "star".
private fun loadPrimeScreen(
    vm: AppVm,
    d: MutableState<JSONObject?>,
    nc: MutableState<String>,
    nc2: MutableState<String>,
    nst: MutableState<String>,
    nglow: MutableState<Boolean>,
    nic: MutableState<String>,
) {
    // Inside the callback the response is stored first, which ends the loading state, and then the
    // style fields are copied from its "nc" entry; without that entry every text field becomes ""
    // and glow false.
    vm.call("/api/mod/prime") { r: JSONObject ->
        setD(d, r)
        val n = o(r, "nc")
        setNc(nc, if (n != null) s(n, "c") ?: "" else "")
        setNc2(nc2, if (n != null) s(n, "c2") ?: "" else "")
        setNst(nst, if (n != null) s(n, "st") ?: "" else "")
        // glow is true only when the entry exists and its glow flag reads true; optBoolean gives
        // false for a missing key.
        setNglow(nglow, n != null && n.optBoolean("glow"))
        val ic = if (n != null) s(n, "ic") ?: "" else ""
        setNic(nic, if (ic.isBlank()) "star" else ic)
    }
}

// Accessors for the state that ShkBuyScreen keeps: the loaded data, the chosen pack,
// and the busy and sent flags.

private fun shkBuyData(data: MutableState<JSONObject>): JSONObject = data.value

private fun setShkBuyData(data: MutableState<JSONObject>, value: JSONObject) {
    data.value = value
}

private fun shkBuyPack(pack: MutableState<String>): String = pack.value

private fun setShkBuyPack(pack: MutableState<String>, value: String) {
    pack.value = value
}

private fun shkBuyBusy(busy: MutableState<Boolean>): Boolean = busy.value

private fun setShkBuyBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun shkBuySent(sent: MutableState<Boolean>): Boolean = sent.value

private fun setShkBuySent(sent: MutableState<Boolean>, value: Boolean) {
    sent.value = value
}
