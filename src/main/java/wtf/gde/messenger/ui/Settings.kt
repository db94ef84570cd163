/*
 * Builds the settings tab and the sheets it opens, all driven by the signed-in account in vm.me.
 * SettingsScreen draws a header and grouped rows, built with SRow inside Group cards, and each row
 * that opens something flips a boolean flag. When a flag is true, its overlay is composed after
 * the scrolling column, and that overlay's close callback clears the flag again. A new photo goes
 * from the system picker into a crop screen and then to vm.uploadAvatar. The remaining functions
 * are those overlays, including a sign-in methods sheet that loads through reloadSheet and walks a
 * staged flow to link an e-mail.
 */
package wtf.gde.messenger.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.launch
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.Me
import wtf.gde.messenger.Push
import wtf.gde.messenger.list
import wtf.gde.messenger.s
import wtf.gde.messenger.b
import org.json.JSONObject

/** Строка настроек: цветная иконка / просто иконка, текст, опц. содержимое
 *  справа. Если [onClick] задан — вся строка кликабельна. */
@Composable
fun SRow(
    icon: String,
    bg: Color? = null,
    label: String,
    color: Color = TextMain,
    right: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    // Only a non-null onClick makes the row clickable, so info rows such as the moderator rating
    // give no touch feedback.
    val mod = Modifier.fillMaxWidth().let { if (onClick != null) it.clickable(onClick = onClick) else it }
    Row(mod.padding(horizontal = 14.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
        // With a background colour the icon sits as a 19 dp white glyph on a 32 dp rounded tile;
        // without one it is drawn at 24 dp in the label colour.
        if (bg != null) {
            Box(Modifier.size(32.dp).clip(RoundedCornerShape(9.dp)).background(bg), contentAlignment = Alignment.Center) {
                Ico(icon, 19.dp, Color.White)
            }
        } else {
            Ico(icon, 24.dp, color)
        }
        Spacer(Modifier.width(14.dp))
        // The weight of 1f lets the label take all the free width, which pushes the optional
        // right-hand content to the row's end edge.
        Text(label, color = color, fontSize = 17.sp, modifier = Modifier.weight(1f))
        right?.invoke()
    }
}

/** Сгруппированная карточка настроек: строки на фоне карточки. */
@Composable
private fun Group(content: @Composable () -> Unit) {
    // Clipping comes before background, so the card colour is painted only inside the 18 dp
    // rounded corners.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp).clip(RoundedCornerShape(18.dp))
            .background(Card),
    ) { content() }
}

/** Центр-кроп фото в квадрат, уменьшение до 512 px и JPEG. Возвращает
 *  байты или null при ошибке. */
fun cropJpeg(ctx: Context, uri: Uri): ByteArray? = runCatching {
    // Because runCatching takes an inline lambda, this return exits cropJpeg itself with null when
    // loading fails, and any exception thrown later also ends as null via getOrNull.
    val src = loadOriented(ctx, uri, 1400) ?: return null
    val m = minOf(src.width, src.height)
    // The crop takes the largest centred square: a 1200×900 bitmap gives m = 900, x offset
    // (1200−900)/2 = 150 and y offset 0.
    val square = Bitmap.createBitmap(src, (src.width - m) / 2, (src.height - m) / 2, m, m)
    // Only squares larger than 512 px are scaled down, with filtering, so a 400 px square keeps
    // its size and is never upscaled.
    val scaled = if (m > 512) Bitmap.createScaledBitmap(square, 512, 512, true) else square
    val out = ByteArrayOutputStream()
    // The result is encoded as JPEG at quality 86 into memory, and the byte array is returned.
    scaled.compress(Bitmap.CompressFormat.JPEG, 86, out)
    out.toByteArray()
}.getOrNull()

@Composable
fun SettingsScreen(vm: AppVm) {
    val me = vm.me
    val ctx = LocalContext.current
    val host = LocalHost.current
    val scope = rememberCoroutineScope()
    val uriHandler = androidx.compose.ui.platform.LocalUriHandler.current
    // Each of these flags opens exactly one overlay composed at the end of this function, and that
    // overlay's close callback resets it.
    var editProfile by remember { mutableStateOf(false) }
    var editHandle by remember { mutableStateOf(false) }
    var unames by remember { mutableStateOf(false) }
    var bots by remember { mutableStateOf(false) }
    var confirmOut by remember { mutableStateOf(false) }
    var privacy by remember { mutableStateOf(false) }
    var loginMethods by remember { mutableStateOf(false) }
    var security by remember { mutableStateOf(false) }
    var prime by remember { mutableStateOf(false) }
    var shk by remember { mutableStateOf(false) }
    var money by remember { mutableStateOf(false) }
    var rating by remember { mutableStateOf(false) }
    var adcab by remember { mutableStateOf(false) }
    var bug by remember { mutableStateOf(false) }

    // Счётчик, меняемый после запроса батареи и при возврате на экран (ответ на запрос),
    // чтобы строка «Работа в фоне» перечитала флаг.
    var refresh by remember { mutableStateOf(0) }
    // Each resume bumps the counter, so the background-work row re-evaluates host.batteryOk()
    // after the user returns from the system prompt.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { refresh++ }
    // This state and the picker are set up before the null check on me, so a crop in progress
    // keeps its state and stays visible even when me is briefly null.
    var cropUri by remember { mutableStateOf<Uri?>(null) }
    // Выбор из системного пикера → сразу в кроп-экран.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) {
        if (it != null) cropUri = it
    }
    // A non-null cropUri shows the crop screen; both cancel and finish clear it first, and only
    // finish passes the bytes to vm.uploadAvatar.
    cropUri?.let { uri ->
        AvatarCrop(uri, { cropUri = null }) { bytes ->
            cropUri = null
            vm.uploadAvatar(bytes)
        }
    }
    if (me == null) {
        // While there is no account, only an empty background is drawn and no rows or overlays are
        // composed.
        Box(Modifier.fillMaxSize().background(Void))
        return
    }

    Column(
        Modifier.fillMaxSize().background(Void).verticalScroll(rememberScrollState())
            .padding(bottom = 130.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Шапка: узор за аватаркой, ник со значком, @username, статус.
        Box(Modifier.fillMaxWidth()) {
            // The backdrop fills the header Box through matchParentSize, so it is exactly as tall
            // as the avatar column drawn over it.
            WornBackdrop(me.worn, Modifier.matchParentSize())
            Column(
                Modifier.fillMaxWidth().statusBarsPadding().padding(top = 18.dp, bottom = 22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Avatar(me.pub, me.avatar, me.display, 104.dp)
                Spacer(Modifier.height(10.dp))
                NameRow(me.display, me.fx, me.role, me.worn, 24.sp)
                // The @handle line appears only for a non-blank handle, and tapping it opens the
                // same dialog as the Username row.
                if (me.handle.isNotBlank()) Row(
                    Modifier.clickable { editHandle = true },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text("@${me.handle}", color = Blue, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    if (me.hnft) NftBadge()
                }
                // Статус смены (кроме lite-аккаунтов) и номер.
                val shiftTxt = if (me.lite) "" else (if (me.shift) "на смене" else "не на смене") + " · "
                Text(shiftTxt + "№ ${me.pub}", color = Muted, fontSize = 14.sp)
                me.anon?.let { a ->
                    Spacer(Modifier.height(2.dp)); AnonText(a.fmt, a.tier, 15.sp)
                }
                // The description line is omitted when it is blank, so it leaves no empty gap.
                if (me.about.isNotBlank())
                    Text(me.about, color = Muted, fontSize = 14.sp,
                        modifier = Modifier.padding(horizontal = 30.dp, vertical = 2.dp))
            }
        }

        // Баннер Noyr Prime; флаг — активна ли подписка.
        PrimeBanner(me.raw.optJSONObject("prime")?.optBoolean("on") == true) { prime = true }

        Group {
            // The picker is limited to image MIME types; its result goes through the crop screen
            // rather than straight to an upload.
            SRow("cam", label = "Изменить фотографию", color = Blue) { pick.launch("image/*") }
            SRow("edit", label = "Изменить ник и описание", color = Blue) { editProfile = true }
            SRow("at", label = "NFT-юзернеймы", color = Blue) { unames = true }
            SRow("gift", label = "Мои подарки", color = Blue) { vm.openProfile(me.pub) }
            // Юзернейм: тап открывает диалог.
            SRow("at", label = "Юзернейм", color = TextMain,
                right = { usernameBadge(me) },
                onClick = { editHandle = true })
            // The delete row appears only while an avatar value is present.
            if (me.avatar.isNotBlank())
                SRow("trash", label = "Удалить фото", color = Red) { vm.deleteAvatar() }
        }

        Group {
            // «На смене» скрыта у lite-аккаунтов.
            if (!me.lite) SRow("clock", Green, "На смене", right = { shiftBadge(me, vm) })
            SRow("wallet", Green, "Деньги", right = { walletBadge(me) }) { money = true }
            SRow("wallet", Green, "Пополнить ШК за рубли", right = { Ico("chevron", 16.dp, Dim) }) { shk = true }
            // The rating row appears only for a level above zero.
            if (me.lvl > 0) SRow("star", Orange, "Рейтинг", right = { ratingBadge(me) }) { rating = true }
            SRow("chart", Color(0xFFE5732F), "Рекламный кабинет", right = { Ico("chevron", 16.dp, Dim) }) { adcab = true }
            SRow("bag", Orange, "Маркет", right = { Ico("chevron", 16.dp, Dim) }) { vm.setTab(1) }
            SRow("user", Blue, "Мой профиль и подарки", right = { Ico("chevron", 16.dp, Dim) }) { vm.openProfile(me.pub) }
            if (!me.lite) SRow("bot", Color(0xFF7E57C2), "Мои боты", right = { Ico("chevron", 16.dp, Dim) }) { bots = true }
            SRow("doc", Sky, "Как пользоваться Noyr", right = { Ico("chevron", 16.dp, Dim) }) { vm.setIntro(true) }
            SRow("lock", Muted, "Конфиденциальность", right = { Ico("chevron", 16.dp, Dim) }) { privacy = true }
            SRow("lock", Green, "Безопасность", right = { Ico("chevron", 16.dp, Dim) }) { security = true }
            SRow("key", Color(0xFFBF5AF2), "Способы входа", right = { Ico("chevron", 16.dp, Dim) }) { loginMethods = true }
            SRow("bug", Red, "Сообщить о баге", right = { Ico("chevron", 16.dp, Dim) }) { bug = true }
            // Панель создателя — по флагу cof, кроме админов.
            if (me.raw.optBoolean("cof") && !me.admin)
                SRow("chart", Orange, "Панель создателя", right = { Ico("chevron", 16.dp, Dim) }) {
                    // An exception thrown while opening the page is caught and dropped, so the tap
                    // then simply does nothing.
                    try { uriHandler.openUri("https://chat.example/admin") } catch (e: Exception) {}
                }
            if (me.admin)
                SRow("chart", Orange, "Админ-панель", right = { Ico("chevron", 16.dp, Dim) }) {
                    try { uriHandler.openUri("https://chat.example/mstats") } catch (e: Exception) {}
                }
            // Рейтинг модератора — если он больше нуля.
            if (me.rating > 0) SRow("star", Orange, "Рейтинг модератора", right = { moderatorRatingBadge(me) })
        }

        // Уведомления: тумблер сохраняет выбор в prefs.
        Group {
            // The toggle state is seeded from prefs once, on first composition, and after that it
            // changes only through this toggle.
            val on = remember { mutableStateOf(vm.prefs.notifyOn) }
            SRow(
                "bellp", Orange, "Уведомления на телефоне",
                right = {
                    Toggle(on.value) { v ->
                        on.value = v; vm.prefs.notifyOn = v
                        // The choice is written to prefs before the push service is started or
                        // stopped, so the stored flag matches what was requested.
                        if (v) Push.start(ctx) else Push.stop(ctx)
                    }
                },
            )
            // Строка видна, пока работа в фоне не разрешена.
            if (!host.batteryOk() || refresh < 0) SRow("clock", Green, "Работа в фоне",
                right = { Ico("chevron", 16.dp, Dim) }, onClick = {
                host.askBattery()
                scope.launch { refresh++ }
            })
            // Logging out goes through the confirmation dialog below instead of calling vm.logout
            // directly.
            SRow("logout", label = "Выйти из аккаунта", color = Red) { confirmOut = true }
        }

        Text("Noyr · приложение ${host.version}", color = Dim, fontSize = 13.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
    }

    // The overlays are composed after the main column, and several of them can be composed at the
    // same time if more than one flag is set.
    if (money) MoneyScreen(vm) { money = false }
    if (rating) RatingSheet(vm) { rating = false }
    if (adcab) AdCabinetSheet(vm) { adcab = false }
    if (bug) BugSheet(vm, host.version) { bug = false }
    if (editProfile) ProfileEditDialog(vm) { editProfile = false }
    if (editHandle) HandleDialog(vm) { editHandle = false }
    if (unames) UnameShop(vm) { unames = false }
    if (bots) BotsScreen(vm) { bots = false }
    if (privacy) PrivacyScreen(vm) { privacy = false }
    if (loginMethods) LoginMethodsSheet(vm) { loginMethods = false }
    if (security) SecurityScreen(vm) { security = false }
    if (prime) PrimeScreen(vm) { prime = false }
    if (shk) ShkBuyScreen(vm) { shk = false }
    // Both dialog callbacks clear confirmOut; only the confirming one also calls vm.logout.
    if (confirmOut) ConfirmDialog(
        "Выйти из аккаунта?", "Выйти", { confirmOut = false },
        { confirmOut = false; vm.logout() },
    )
}

/**
 * A blank handle shows "не задан"; otherwise the handle is shown with an @ prefix.
 */
@Composable fun usernameBadge(me: Me) = Text(if (me.handle.isBlank()) "не задан" else "@" + me.handle, color = Dim, fontSize = 15.sp)

/**
 * The switch shows me.shift and sends each flip to vm.setShift; it does not change me here, so its
 * position follows whatever me later holds.
 */
@Composable fun shiftBadge(me: Me, vm: AppVm) = Toggle(me.shift) { vm.setShift(it) }

@Composable fun walletBadge(me: Me) = Text("${fmtN(me.balance)} ${me.cur}", color = Dim, fontSize = 15.sp)

@Composable fun ratingBadge(me: Me) = Text("ур. ${me.lvl}", color = Dim, fontSize = 15.sp)

@Composable fun moderatorRatingBadge(me: Me) = Text(fmtN(me.rating), color = Dim, fontSize = 15.sp)

/** The nick and the description of the own profile. */
@Composable
fun ProfileEditDialog(vm: AppVm, onClose: () -> Unit) {
    // Both fields start from the current account, or from empty strings when me is null.
    var nick by remember { mutableStateOf(vm.me?.nick.orEmpty()) }
    var about by remember { mutableStateOf(vm.me?.about.orEmpty()) }
    FullSheet("Ник и описание", onClose) {
        Column(Modifier.padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The limit is applied on every change, so pasted text is cut to 32 characters for the
            // nick and 300 for the description.
            Field(nick, { nick = it.take(32) }, "Ник")
            Field(about, { about = it.take(300) }, "Описание", singleLine = false)
            // The values are trimmed only on save, and onClose is passed to saveProfile rather
            // than called here, so this code never closes the sheet itself.
            GBtn("Сохранить") { vm.saveProfile(nick.trim(), about.trim(), onClose) }
        }
    }
}

/** The username: checked as it is typed, saved when free. */
@Composable
fun HandleDialog(vm: AppVm, onClose: () -> Unit) {
    var h by remember { mutableStateOf(vm.me?.handle.orEmpty()) }
    var free by remember { mutableStateOf(false) }
    var why by remember { mutableStateOf("") }
    // Keyed on h, this effect restarts on every keystroke and cancels the previous one during its
    // delay, so checkHandle runs only after a 300 ms pause in typing.
    LaunchedEffect(h) {
        // Clearing the result first disables Save while a new check is pending.
        free = false; why = ""
        // A blank value, or one equal to the current handle, is never checked, so free stays false
        // and Save stays disabled.
        if (h.isBlank() || h == vm.me?.handle) return@LaunchedEffect
        kotlinx.coroutines.delay(300)
        vm.checkHandle(h) { f, w -> free = f; why = if (f) "Свободно" else w }
    }
    FullSheet("Юзернейм", onClose) {
        Column(Modifier.padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Input is normalised on each change, so " @Vasya_77" becomes "vasya_77", and the
            // result is capped at 32 characters.
            Field(h, { h = it.trim().removePrefix("@").lowercase().take(32) }, "например, vasya_77")
            if (why.isNotBlank()) Text(why, color = if (free) Green else Red, fontSize = 13.sp)
            GBtn("Сохранить", enabled = free) { vm.setHandle(h, onClose) }
        }
    }
}

/** ШК on the account. */
@Composable
fun MoneyScreen(vm: AppVm, onClose: () -> Unit) {
    // Without an account, nothing at all is composed, not even the sheet.
    val me = vm.me ?: return
    // This rating flag is local to the money sheet, separate from the one in SettingsScreen, and
    // it opens its own RatingSheet over this sheet.
    var rating by remember { mutableStateOf(false) }
    FullSheet("Деньги", onClose) {
        Column(Modifier.padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("${fmtN(me.balance)} ${me.cur}", color = TextMain, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
            Text("${me.cur} — внутренняя валюта Noyr: подарки, имена, номера и реклама. Пополнить можно за рубли в настройках.",
                color = Muted, fontSize = 14.sp)
            RatingCard(vm) { rating = true }
        }
    }
    if (rating) RatingSheet(vm) { rating = false }
}

/** What others see of this account. */
@Composable
fun PrivacyScreen(vm: AppVm, onClose: () -> Unit) {
    val me = vm.me ?: return
    FullSheet("Конфиденциальность", onClose) {
        Column(Modifier.padding(horizontal = 14.dp)) {
            KV("Номер аккаунта", "№ ${me.pub}")
            KV("Юзернейм", if (me.handle.isBlank()) "нет" else "@" + me.handle)
            // If no anon object exists, "нет" is shown instead of a number.
            KV("Анонимный номер", me.anon?.fmt ?: "нет")
            Text("Номер аккаунта, юзернейм, ник, фото и описание видят все, кто откроет ваш профиль.", color = Muted, fontSize = 14.sp)
        }
    }
}

/**
 * Each of these helpers only assigns v to the given state holder, and any composable reading that
 * holder then recomposes.
 */
internal fun setSheetCode(s: MutableState<String>, v: String) { s.value = v }
internal fun setSheetState(s: MutableState<CodeSt>, v: CodeSt) { s.value = v }
internal fun setSheetStage(s: MutableState<Int>, v: Int) { s.value = v }
internal fun setSheetEmail(s: MutableState<String>, v: String) { s.value = v }
internal fun setSheetAskUnlink(s: MutableState<Boolean>, v: Boolean) { s.value = v }

/** The sign-in methods (name, value, linked) and the linked e-mail. */
internal fun reloadSheet(vm: AppVm, email: MutableState<String>, items: MutableState<List<Triple<String, String, Boolean>>>, loaded: MutableState<Boolean>) {
    // The response fills the e-mail, turns each item into a Triple of its t, v and on fields, and
    // only then sets loaded, which enables the link button.
    vm.call("/api/me/logins") { d ->
        email.value = d.s("email")
        items.value = d.list("items").map { Triple(it.s("t"), it.s("v"), it.b("on")) }
        loaded.value = true
    }
}

/** Ways to sign in: the messengers and an e-mail, linked with a code sent to it, or unlinked. */
@Composable
fun LoginMethodsSheet(vm: AppVm, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val items = remember { mutableStateOf(listOf<Triple<String, String, Boolean>>()) }
    val loaded = remember { mutableStateOf(false) }
    // 0: the methods, 1: the e-mail to link, 2: the code sent to it.
    val stage = remember { mutableStateOf(0) }
    val input = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val st = remember { mutableStateOf(CodeSt.Idle) }
    val askUnlink = remember { mutableStateOf(false) }
    // Keyed on Unit, the load runs once when the sheet enters composition.
    LaunchedEffect(Unit) { reloadSheet(vm, email, items, loaded) }
    FullSheet("Способы входа", onClose) {
        Column(Modifier.padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // A linked method with a blank value shows "привязан", and an unlinked one shows "не
            // привязан" whatever its value.
            items.value.forEach { (t, v, on) -> KV(t, if (on) v.ifBlank { "привязан" } else "не привязан") }
            when (stage.value) {
                // The link button stays disabled until reloadSheet has finished, so it cannot be
                // pressed before the current e-mail is known.
                0 -> if (email.value.isBlank()) GBtn("Привязать почту", enabled = loaded.value) { stage.value = 1 } else {
                    KV("Почта", email.value)
                    GBtn(if (askUnlink.value) "Точно отвязать почту?" else "Отвязать почту", kind = 2) {
                        // Unlinking takes two taps: the first only arms the prompt, and the second
                        // posts an empty JSON body, clears the prompt and reloads the list.
                        if (!askUnlink.value) { askUnlink.value = true; scope.launch { HideUnlinkPrompt(askUnlink)() } }
                        else vm.call("/api/me/email/unlink", JSONObject()) { askUnlink.value = false; reloadSheet(vm, email, items, loaded) }
                    }
                }
                1 -> {
                    Field(input.value, { input.value = it.trim() }, "name@example.org")
                    // The code request is enabled only when the trimmed input contains "@", and it
                    // moves to stage 2 only after the call succeeds.
                    GBtn("Прислать код", enabled = "@" in input.value) {
                        vm.call("/api/me/email", JSONObject().put("email", input.value)) { stage.value = 2 }
                    }
                }
                else -> {
                    Text("Код отправлен на ${input.value}", color = Muted, fontSize = 14.sp)
                    // Non-digits are dropped and the input is capped at six digits, so "12a3-45
                    // 67" becomes "123456".
                    Field(code.value, { code.value = it.filter(Char::isDigit).take(6) }, "Код из письма")
                    GBtn("Подтвердить", enabled = code.value.length == 6 && st.value != CodeSt.Busy) {
                        // Marking the state Busy before the request disables the button, so a
                        // second tap cannot send a duplicate verify call.
                        st.value = CodeSt.Busy
                        // On failure the state becomes Bad and the message is shown as a toast
                        // before ResetRejectedSheetCode is launched with the code, state and stage
                        // holders.
                        vm.call("/api/me/email/verify", JSONObject().put("email", input.value).put("code", code.value),
                            { m -> st.value = CodeSt.Bad; vm.toast(m); scope.launch { ResetRejectedSheetCode(m, code, st, stage)() } }) { d ->
                            st.value = CodeSt.Ok
                            scope.launch { FinishEmailLink(d, vm, email, stage, code, st, items, loaded)() }
                        }
                    }
                }
            }
        }
    }
}
