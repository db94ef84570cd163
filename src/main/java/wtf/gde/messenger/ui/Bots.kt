package wtf.gde.messenger.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.Conv
import wtf.gde.messenger.Profile
import wtf.gde.messenger.o
import wtf.gde.messenger.s

/**
 * Caption above each input; its 6dp side padding matches the hint and error texts under the
 * fields, so they line up.
 */
@Composable
private fun BLabel(text: String) { Text(text, color = muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp)) }

/**
 * Replaces the current primary clip with plain text labelled "bot"; used for the token and for the
 * full API address.
 */
fun copyText(ctx: Context, text: String) { val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager; cm.setPrimaryClip(ClipData.newPlainText("bot", text)) }

// Center-crops the image to a square, scales it down to at most 512px and encodes it as JPEG
internal fun botCrop(ctx: Context, uri: Uri): ByteArray? = try {
  // This first pass only reads the size into outWidth/outHeight and does not load pixels; the
  // stream is opened again below because this one is used up.
  val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
  ctx.contentResolver.openInputStream(uri)?.use { android.graphics.BitmapFactory.decodeStream(it, null, o) }
  // Picks a power-of-two sample size so neither side goes past 1400. For 4000x3000, s=1 gives 4000
  // and s=2 gives 2000, both too big; s=4 gives 1000x750 and stops. If the first pass produced no
  // size, the quotients are not above 1400 and s stays 1.
  var s = 1; while (o.outWidth / s > 1400 || o.outHeight / s > 1400) s *= 2
  val o2 = BitmapFactory.Options().apply { inSampleSize = s }
  // Real decode at the chosen sample size; a stream that will not open or a failed decode makes
  // the whole function return null.
  val src = ctx.contentResolver.openInputStream(uri)?.use { android.graphics.BitmapFactory.decodeStream(it, null, o2) } ?: return null
  val side = minOf(src.width, src.height)
  // Takes the centred square: a 1000x750 bitmap gives side 750, x offset (1000-750)/2 = 125, y
  // offset 0.
  val sq = android.graphics.Bitmap.createBitmap(src, (src.width - side) / 2, (src.height - side) / 2, side, side)
  // Only shrinks: a 750 square becomes 512x512 with filtering, while a 300 square is kept at 300.
  val fin = if (side > 512) android.graphics.Bitmap.createScaledBitmap(sq, 512, 512, true) else sq
  // Encodes as JPEG at quality 86; any throwable along the way, such as running out of memory or a
  // denied stream, is caught and gives null.
  val bo = java.io.ByteArrayOutputStream(); fin.compress(android.graphics.Bitmap.CompressFormat.JPEG, 86, bo); bo.toByteArray()
} catch (t: Throwable) { null }

// "привет - поздороваться\n/старт — старт" -> [{c,d}]
private fun parseCmds(t: String): org.json.JSONArray {
  // Every non-blank line gives at most one {c, d} object, in input order; duplicate commands are
  // kept as they are.
  val out = org.json.JSONArray()
  for (raw in t.lines()) {
    // Lines are trimmed before checking, so lines holding only spaces are skipped. A leading slash
    // is dropped, so "/start" and "start" give the same command.
    var s = raw.trim(); if (s.isEmpty()) continue
    if (s.startsWith("/")) s = s.substring(1)
    // The first space, hyphen, en dash, em dash or colon ends the command. "help – Помощь" splits
    // at index 4, after "help".
    val idx = s.indexOfFirst { it == ' ' || it == '-' || it == '–' || it == '—' || it == ':' }
    val cmd = if (idx < 0) s else s.substring(0, idx)
    // The rest of the line, from the separator on, is stripped of spaces, dashes and colons at
    // both ends. " – Помощь" becomes "Помощь"; a line without a separator gets an empty
    // description.
    val desc = if (idx < 0) "" else s.substring(idx).trim(' ', '-', '–', '—', ':')
    // A line that starts with a separator, such as "- foo", gives an empty command and is dropped.
    if (cmd.isNotEmpty()) out.put(org.json.JSONObject().put("c", cmd).put("d", desc))
  }
  return out
}

@Composable
fun BotsScreen(vm: AppVm, onClose: () -> Unit) {
    // A single BotsState lives as long as this screen and is handed to both child sheets, so they
    // see the same items and busy flag.
    val st = remember { BotsState() }
    var creating by remember { mutableStateOf(false) }
    var detail by remember { mutableStateOf<String?>(null) }
    val uri = LocalUriHandler.current
    // Keyed on Unit, so loading runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { st.load(vm) }
    FullSheet("Мои боты", onClose) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Intro.
            Column(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Ico("bot", 38.dp, blue)
                Text("Свои боты и API", color = textMain, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("Создай бота, получи токен и пиши для него код по простому REST API. Можно до ${st.max} ботов на человека.",
                    color = muted, fontSize = 14.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 12.dp))
            }
            // The empty-state text waits for loaded, so it does not flash while the first load is
            // still running.
            if (st.items.isEmpty() && st.loaded) {
                Text("Ботов пока нет", color = muted, fontSize = 15.sp,
                    textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
            }
            if (st.items.isNotEmpty()) {
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(card)) {
                    // Tapping a row stores the bot's id in detail, which opens BotDetail over this
                    // screen.
                    st.items.forEach { bo ->
                        Row(Modifier.fillMaxWidth().clickable { detail = bo.id }
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Avatar(bo.pub, bo.avatar, bo.name, 44.dp)
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(bo.name, color = textMain, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text("@${bo.username}", color = blue, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            // The queue chip appears only when the bot has undelivered updates,
                            // for example "3 в очереди".
                            if (bo.pending > 0) {
                                GiftChip("${bo.pending} в очереди", warn)
                                Spacer(Modifier.width(8.dp))
                            }
                            Ico("chv", 16.dp, muted)
                        }
                    }
                }
            }
            // Create — disabled at the per-owner limit.
            GBtn(if (st.left > 0) "Создать бота" else "Лимит — ${st.max} бота", enabled = st.left > 0,
                onClick = { creating = true })
            // Chat with @BotFather.
            GBtn("Чат с @BotFather", kind = 1,
                onClick = { onClose(); vm.open(Conv('d', "BOTFATHER")) })
            // Link to the API documentation.
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .clickable {
                    // A blank docs value falls back to a fixed address. If no app can open the
                    // link, openUri throws and the tap is ignored.
                    try { uri.openUri(st.docs.ifBlank { "https://chat.messenger.example/botapi/docs" }) } catch (_: Exception) {}
                }.padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                Ico("doc", 18.dp, blue)
                Spacer(Modifier.width(8.dp))
                Text("Документация по API", color = blue, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
    // Once a bot is created, the sheet closes and its detail card opens. If the returned id is
    // empty, BotDetail finds no bot and closes itself once the state is loaded.
    if (creating) BotNewSheet(vm, st, { creating = false }, { id -> creating = false; detail = id })
    // The card's onChat closes the card and this screen before opening a direct chat with the
    // bot's public key.
    detail?.let { id ->
        BotDetail(vm, st, id, {
            detail = null
        }, { pub -> detail = null; onClose(); vm.open(Conv('d', pub)) })
    }
}

// Модалка нового бота
@Composable
private fun BotNewSheet(vm: AppVm, st: BotsState, onClose: () -> Unit, onCreated: (String) -> Unit) {
    var name by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var about by remember { mutableStateOf("") }
    var cmds by remember { mutableStateOf("") }
    // userHint holds the server's message or "Свободно", and userOk records whether the current
    // username passed the check. Both are reset on each edit.
    var userHint by remember { mutableStateOf("") }
    var userOk by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf("") }

    // Live-проверка юзернейма с дебаунсом 350мс
    LaunchedEffect(username) {
        // Each change of username restarts this effect. The flag and the error are cleared at
        // once, so the button stays off until the new value is confirmed.
        userOk = false; err = ""
        if (username.isBlank()) { userHint = ""; return@LaunchedEffect }
        // Typing again within 350ms cancels this coroutine, so only a value left unchanged for
        // that long is sent to the server.
        delay(350)
        // The checked value is captured. Each callback compares it with the current username and
        // drops a reply that arrives after further edits.
        val q = username
        // URL-encoding keeps characters like & or + in the username from breaking the query
        // string.
        vm.call("/api/mod/bot/check?u=" + java.net.URLEncoder.encode(q, "UTF-8"), fail = {
            if (q == username) { userOk = false; userHint = it }
        }, done = {
            if (q == username) { userOk = true; userHint = "Свободно" }
        })
    }

    // Creation needs a trimmed name of at least 2 characters (" A " counts as 1), a confirmed
    // username and no request in flight.
    val canGo = name.trim().length >= 2 && userOk && !st.busy

    fun create() {
        // busy is set before the request and cleared in both callbacks. This also greys out the
        // button and changes its text while waiting.
        err = ""; st.busy = true
        val body = JSONObject()
            .put("name", name.trim())
            .put("username", username)
            .put("about", about.trim())
            .put("cmds", parseCmds(cmds))
        // On success the response goes to st.apply, and the new id is read from bot.id. A missing
        // bot object or id gives an empty string.
        vm.call("/api/mod/bot/new", body, fail = { st.busy = false; err = it }, done = {
            st.busy = false; st.apply(it)
            vm.toast("Бот создан")
            val id = o(it, "bot")?.let { bot -> s(bot, "id") } ?: ""
            onCreated(id)
        })
    }

    FullSheet("Новый бот", onClose) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {

            BLabel("Имя бота")
            // The name is cut to 40 characters on input, the same limit the detail card uses.
            Field(name, { name = it.take(40) }, "Например, Погода")
            BLabel("Юзернейм — латиница, цифры, _ и обязательно «bot» на конце")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("@", color = Muted, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.width(4.dp))
                // The "@" is shown as a fixed prefix, so typed @ signs and spaces are removed. The
                // value is then cut to 20 characters, and each change restarts the check.
                Field(username, { username = it.replace("@", "").replace(" ", "").take(20) },
                    "weather_bot")
            }
            if (userHint.isNotBlank())
                Text(userHint, color = if (userOk) Green else Red, fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 6.dp))

            BLabel("Описание (необязательно)")
            // The description is capped at 240 characters. The command text has no cap and is only
            // parsed when the bot is created.
            Field(about, { about = it.take(240) }, "Что умеет бот", singleLine = false)
            BLabel("Команды (необязательно) — по одной в строке: команда - описание")
            Field(cmds, { cmds = it }, "start - Начать\nhelp - Помощь", singleLine = false)

            if (err.isNotBlank())
                Text(err, color = Red, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 6.dp))
            GBtn(text = if (st.busy) "Создаю…" else "Создать бота", enabled = canGo, onClick = { create() })
            Spacer(Modifier.height(24.dp))
        }
    }
}

// Small getter and setter helpers that read and write the mutable state behind
// the bot creation sheet's text fields and flags.

private fun getName(name: MutableState<String>): String { return name.value }

private fun setName(name: MutableState<String>, value: String) { name.value = value }

private fun getUser(user: MutableState<String>): String { return user.value }

private fun setUser(user: MutableState<String>, value: String) { user.value = value }

private fun getAbout(about: MutableState<String>): String { return about.value }

private fun setAbout(about: MutableState<String>, value: String) { about.value = value }

private fun getCmds(cmds: MutableState<String>): String { return cmds.value }

private fun setCmds(cmds: MutableState<String>, value: String) { cmds.value = value }

private fun getHint(hint: MutableState<String>): String { return hint.value }

private fun setHint(hint: MutableState<String>, value: String) { hint.value = value }

private fun getUserOk(userOk: MutableState<Boolean>): Boolean { return userOk.value }

private fun setUserOk(userOk: MutableState<Boolean>, value: Boolean) { userOk.value = value }

private fun getErr(err: MutableState<String>): String { return err.value }

private fun setErr(err: MutableState<String>, value: String) { err.value = value }

// Экран ботов: список, создание и карточка бота.

// Полноэкранная карточка бота: аватар, токен, адрес API, имя, описание,
// команды, вебхук, документация и удаление. Если бота нет в загруженном
// списке, карточка закрывается.
@Composable
private fun BotDetail(vm: AppVm, st: BotsState, id: String, onClose: () -> Unit,
                      onChat: (String) -> Unit) {
    val ctx = LocalContext.current
    val uri = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    // The bot is looked up in st.items on every recomposition, so refreshed items show at once. If
    // it is missing, nothing is drawn, and the card closes only once loading has finished, so
    // opening it early just waits.
    val bot = st.items.firstOrNull { it.id == id } ?: run {
        LaunchedEffect(Unit) { if (st.loaded) onClose() }
        return
    }
    // The edit fields are seeded from the bot and keyed on id, so a refresh of st.items does not
    // overwrite unsaved edits. Opening another bot reseeds them.
    var name by remember(id) { mutableStateOf(bot.name) }
    var about by remember(id) { mutableStateOf(bot.about) }
    var cmds by remember(id) { mutableStateOf(bot.cmds) }
    var hook by remember(id) { mutableStateOf(bot.webhook) }
    var show by remember(id) { mutableStateOf(false) }
    var confirmRevoke by remember { mutableStateOf(false) }
    var confirmDel by remember { mutableStateOf(false) }
    // GetContent passes null when the user cancels. A picked image is handed to pickBotAvatar
    // inside vm.launchAct.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { u: Uri? ->
        if (u != null) vm.launchAct { pickBotAvatar(vm, st, id, ctx, u) }
    }
    FullSheet("@" + bot.username, onClose) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(2.dp))
            Avatar(bot.pub, bot.avatar, bot.name, 96.dp)
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.clip(RoundedCornerShape(50)).clickable { pick.launch("image/*") }.padding(6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Ico("cam", 17.dp, blue)
                    Spacer(Modifier.width(6.dp))
                    Text(if (bot.avatar.isBlank()) "Поставить фото" else "Сменить фото",
                        color = blue, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
                // The remove action is offered only when the bot already has an avatar. After it
                // succeeds, AvatarCache is cleared.
                if (!bot.avatar.isBlank()) {
                    Text("Убрать",
                        Modifier.clip(RoundedCornerShape(50)).clickable {
                            st.act(vm, "/api/mod/bot/avatar/del", JSONObject().put("id", id)) {
                                AvatarCache.clear()
                            }
                        }.padding(6.dp),
                        color = red, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            // The queue part is added only when pending is above zero: 12 messages and 3 pending
            // give "Получил сообщений: 12 · в очереди 3".
            Text("Получил сообщений: " + bot.msgs +
                    (if (bot.pending > 0) " · в очереди " + bot.pending else ""),
                color = muted, fontSize = 13.sp)
            GBtn("Написать боту") { onChat(bot.pub) }
            BLabel("Токен для API")
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(card).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The hidden form is always 28 bullets, whatever the real token length.
                Text(if (show) bot.token else "•".repeat(28), color = textMain, fontSize = 14.sp,
                    fontFamily = FontFamily.Monospace)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TokBtn(if (show) "Скрыть" else "Показать", "key", Modifier.weight(1f)) { show = !show }
                    TokBtn("Копировать", "copy", Modifier.weight(1f)) {
                        copyText(ctx, bot.token)
                        vm.toast("Токен скопирован")
                    }
                    // Issuing a new token first goes through the confirmation dialog below.
                    TokBtn("Новый", "refresh", Modifier.weight(1f)) { confirmRevoke = true }
                }
                Text("Токен — это пароль бота. Никому его не показывай.", color = muted, fontSize = 12.5.sp)
            }
            BLabel("Адрес API")
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(card)
                .clickable {
                    // Copies the full address, base + token + "/", while the row on screen shows a
                    // placeholder in place of the token.
                    copyText(ctx, st.base + bot.token + "/")
                    vm.toast("Адрес скопирован")
                }.padding(14.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Ico("link", 18.dp, blue)
                Spacer(Modifier.width(8.dp))
                Text(st.base + "<токен>/метод", Modifier.weight(1f), color = textMain, fontSize = 14.sp,
                    fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Ico("copy", 16.dp, muted)
            }
            BLabel("Имя")
            Field(name, { name = it.take(40) }, "Имя бота")
            BLabel("Описание")
            Field(about, { about = it.take(240) }, "Что умеет бот", singleLine = false)
            BLabel("Команды — по одной в строке: команда - описание")
            Field(cmds, { cmds = it }, "start - Начать", singleLine = false)
            BLabel("Вебхук (необязательно) — сюда придут события. Пусто — забирай через getUpdates")
            // The webhook is trimmed on every keystroke, so spaces cannot be typed at either end.
            // An empty value means updates are fetched with getUpdates.
            Field(hook, { hook = it.trim() }, "https://example.com/hook")
            // Saving needs a trimmed name of 2 or more characters and no request in flight. Here
            // the commands go as the raw multi-line text, together with the name, description and
            // webhook.
            GBtn(if (st.busy) "Сохраняю…" else "Сохранить",
                enabled = !st.busy && name.trim().length >= 2) {
                val body = JSONObject().put("id", id)
                    .put("name", name.trim())
                    .put("about", about.trim())
                    .put("cmds", cmds)
                    .put("webhook", hook.trim())
                st.act(vm, "/api/mod/bot/edit", body) { vm.toast("Сохранено") }
            }
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .clickable {
                    try {
                        uri.openUri(st.docs.ifBlank { "https://chat.messenger.example/botapi/docs" })
                    } catch (e: Exception) {}
                }.padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically) {
                Ico("doc", 18.dp, blue)
                Spacer(Modifier.width(8.dp))
                Text("Документация по API", color = blue, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
            // kind = 2 selects GBtn's style for this button, and the deletion itself waits for the
            // dialog.
            GBtn("Удалить бота", kind = 2) { confirmDel = true }
            Spacer(Modifier.height(24.dp))
        }
    }
    // The dialog closes before the request. After success, show is set to true so the newly issued
    // token is visible at once.
    if (confirmRevoke) {
        ConfirmDialog("Выпустить новый токен? Старый перестанет работать сразу.", "Выпустить",
            { confirmRevoke = false }) {
            confirmRevoke = false
            st.act(vm, "/api/mod/bot/token", JSONObject().put("id", id)) { show = true }
        }
    }
    if (confirmDel) {
        // After a successful delete the card closes. The lookup at the top would also close it
        // once the bot has left st.items.
        ConfirmDialog("Удалить бота? Это нельзя отменить.", "Удалить", { confirmDel = false }) {
            confirmDel = false
            st.act(vm, "/api/mod/bot/delete", JSONObject().put("id", id)) { onClose() }
        }
    }
}

/** Texts of the bot screens. */
object app {
    /**
     * Shared toast texts for the avatar upload path below.
     */
    const val sError = "Не получилось"
    const val sSaved = "Сохранено"
}

// Выбранный файл аватара бота уходит в base64 на /api/mod/bot/avatar/set.
private fun onAvatarPicked(scope: CoroutineScope, vm: AppVm, st: BotsState,
                           id: String, ctx: Context,
                           uri: Uri?) {
    // A null uri (cancelled pick) returns before busy is touched.
    uri ?: return
    st.busy = true
    scope.launch {
        try {
            // The whole file is read on the IO dispatcher. An unreadable or empty file leads to
            // the error toast instead of a request.
            val bytes = withContext(kotlinx.coroutines.Dispatchers.IO) {
                ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            }
            if (bytes == null || bytes.isEmpty()) { vm.toast(app.sError); return@launch }
            // The raw bytes are sent as Base64 with NO_WRAP, so the string has no line breaks
            // inside the JSON value.
            vm.act("/api/mod/bot/avatar/set",
                JSONObject().put("id", id)
                    .put("data", android.util.Base64.encodeToString(
                        bytes, android.util.Base64.NO_WRAP))) { r ->
                if (r != null && r.getBoolean("ok")) {
                    vm.toast(app.sSaved)
                    AvatarCache.clear()
                } else if (r == null) vm.toast(app.sError)
            }
        } catch (e: Exception) { vm.toast(app.sError) }
        finally { st.busy = false }
    }
}

// This part of the Bots file holds the bot detail image pick handler,
// the token and delete actions, and the token button.

// Выбрано фото → загрузка в корутине; без выбранного файла ничего не делаем.
private fun onPicked(
    scope: CoroutineScope, vm: AppVm, st: BotsState, id: String, ctx: Context,
    u: Uri?,
) {
    // A cancelled pick does nothing; otherwise pickBotAvatar runs in the caller's scope.
    if (u == null) return
    scope.launch { pickBotAvatar(vm, st, id, ctx, u) }
}

private fun revokeToken(
    st: BotsState, vm: AppVm, id: String,
    confirmRevoke: MutableState<Boolean>, show: MutableState<Boolean>,
) {
    // Same steps as the revoke dialog, through MutableState holders: close the dialog, post the
    // id, then reveal the token after success.
    confirmRevoke.value = false
    st.act(vm, "/api/mod/bot/token", JSONObject().put("id", id)) {
        show.value = true
    }
}

private fun deleteBot(
    st: BotsState, vm: AppVm, id: String, confirmDel: MutableState<Boolean>, onClose: () -> Unit,
) {
    // Closes the dialog and posts the id to /api/mod/bot/del. Only after success does it show the
    // toast and call onClose.
    confirmDel.value = false
    st.act(vm, "/api/mod/bot/del", JSONObject().put("id", id)) {
        vm.toast("Бот удалён")
        onClose()
    }
}

@Composable
private fun TokBtn(
    text: String, icon: String, modifier: Modifier,
    onClick: () -> Unit,
) {
    // The caller's modifier comes first, so weight(1f) splits the row equally among the three
    // buttons before clipping and padding apply.
    Row(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(card2).clickable(onClick = onClick)
            .padding(vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        Ico(icon, 15.dp, blue)
        Spacer(Modifier.width(5.dp))
        Text(
            text, color = blue, fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold, maxLines = 1
        )
    }
}

@Composable
fun BotProfileBody(vm: AppVm, p: Profile) {
    // Read-only bot profile for other users, built only from the Profile fields. Missing about,
    // commands, owner or creation time simply hide their blocks.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            Modifier.fillMaxWidth().padding(top = 24.dp, bottom = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Avatar(p.pub, p.avatar, p.nick, 110.dp)
            NameRow(p.nick, null, p.role, null, 24.sp)
            // The handle line appears only when the profile has a non-blank handle.
            if (p.handle.isNotBlank()) Text("@${p.handle}", color = blue, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
        if (p.about.isNotBlank()) {
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(card).padding(14.dp)
            ) {
                Text("О боте", color = muted, fontSize = 12.sp)
                Text(p.about, color = textMain, fontSize = 16.sp)
            }
        }
        if (p.cmds.isNotEmpty()) {
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(card).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Команды", color = muted, fontSize = 12.sp)
                // Each command entry is split into name and description and shown with a leading
                // slash, so "start" is listed as "/start".
                for ((c, d) in p.cmds) {
                    Row(verticalAlignment = Alignment.Top) {
                        Text("/$c", color = blue, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.width(8.dp))
                        Text(d, color = muted, fontSize = 14.sp)
                    }
                }
            }
        }
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(card)
        ) {
            // The creation row multiplies seconds by 1000 to get Date's milliseconds and formats
            // the result as day.month.year in the device locale. A since of 0 or less hides the
            // row.
            if (p.owner.isNotBlank()) KV("Создатель", p.owner)
            // since is stored in seconds
            if (p.since > 0) KV("Создан", SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(p.since * 1000)))
        }
        // pub is read before closeProfile, then a direct chat with the bot is opened.
        GBtn("Написать боту") { val pub = p.pub; vm.closeProfile(); vm.open(Conv('d', pub)) }
        Spacer(Modifier.height(24.dp))
    }
}
