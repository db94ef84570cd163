package wtf.gde.messenger.ui

import android.content.Context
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import wtf.gde.messenger.AppVm

// Экран ботов: список, создание и карточка бота.

// Один экземпляр состояния на весь экран ботов.
private val botsState = BotsState()

@Composable
fun BotsScreen(vm: AppVm, server: String, session: String,
               chatWith: String, onChat: (String) -> Unit, onBack: () -> Unit) {
    // Reads the file-level state, so the list, flags and open card survive leaving and re-entering
    // the screen.
    var st = botsState
    val buf = st.items
    val openId = st.openBot
    val busy = st.busy
    val messenger = server.trimEnd('/').removeSuffix("/botapi")
    LaunchedEffect(server) {
        st.base = messenger + "/botapi/"
        st.docs = messenger + "/botapi/docs"
    }
    LaunchedEffect(chatWith) {
        if (chatWith.isNotBlank()) st.chatWith = chatWith
    }
    // Reloads on a new session or server. A null or failed response leaves the current list,
    // limits and loaded flag untouched.
    LaunchedEffect(session, server) {
        if (server.isBlank()) return@LaunchedEffect
        st.loading = true
        val r = vm.req("/api/mod/bot/my", JSONObject().put("pub", vm.myPub))
        st.loading = false
        if (r != null && r.getBoolean("ok")) {
            // Clears and refills the list so bots removed on the server disappear.
            buf.clear()
            buf.addAll(parseBots(r))
            st.canCreate = r.optBoolean("canCreate", false)
            // Remembers canCreate for each server address.
            lastStatus[server] = st.canCreate
            st.max = r.optInt("max", 0)
            st.loaded = true
        }
    }
    // Создание нового бота: в запросе только pub владельца.
    fun goCreate() {
        // A max of zero or less means nothing has loaded or no bots are allowed; both stop before
        // the request.
        if (st.max <= 0){ vm.toast(app.sLimit); return }
        if (st.canCreate && buf.size >= st.max){ vm.toast(app.sLimit); return }
        st.busy = true
        vm.act("/api/mod/bot/create", JSONObject().put("pub", vm.myPub)) { r ->
            st = botsState
            if (r != null && r.getBoolean("ok")) {
                st.lastMaxBots = r.optInt("max", st.lastMaxBots)
                val item = parseBotOf(r.optJSONObject("bot"))
                if (item != null) {
                    // Dropping any entry with the same id before adding keeps ids unique, which
                    // the LazyColumn below needs because it keys rows by id and duplicate keys
                    // throw.
                    buf.removeAll { it.id == item.id }
                    buf.add(item)
                }; st.canCreate = true
            }
            // Cleared whatever the response, including null, so the button never stays locked.
            st.busy = false
        }
    }

    val cur = buf.firstOrNull { it.id == openId }
    val created = st.canCreate || buf.size >= st.max
    Box(Modifier.fillMaxSize()) {
    // Экран настроек имеет приоритет над открытой карточкой бота.
    if (st.setupId != null) {
        BotSetupScreen(vm, server, st.setupId!!, onBack = { st.setupId = null })
    } else if (cur != null) {
        BotDetail(vm, st, cur.id, { st.openBot = null }, onChat)
        return@Box
    } else
    Column(Modifier.fillMaxSize().background(bg)) {
        HeaderBar(if (st.loading) app.loading else app.bots, Ico.Bot, back = onBack)
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(14.dp)) {
            item {
                Text(app.botsHint, color = muted, fontSize = 13.sp)
                Spacer(Modifier.height(10.dp))
            }
            items(buf, key = { it.id }) { b ->
                val act = b.active == true
                // Label order: name, then "@username", then the placeholder when both are blank.
                val label = when {
                    b.name.isNotBlank() -> b.name
                    act == true -> "@${b.username}"
                    b.username.isNotBlank() -> "@${b.username}"
                    else -> app.botPredef + "…"
                }
                // Тап по карточке открывает её настройки.
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                    .background(card)
                    .clickable { st.setupId = b.id }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Ico(Ico.Bot, 22.dp, if (act == true) blue else hint)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(label, color = textMain, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold)
                        val sub = when {
                            act == true && b.msgs > 0 ->
                                app.botSub(b.msgs) +
                                    (if (b.pending>0) " · ${app.botPend(b.pending)}" else "")
                            act == true -> app.botConnecting
                            else -> app.botReady
                        }
                        Text(sub, color = hint, fontSize = 12.3.sp)
                    }
                    IcoButton(Ico.Settings, tint = muted, size = 19.dp,
                        onClick = { st.setupId = b.id }, pad = 6.dp)
                }
            }
            if (buf.isEmpty()) item {
                Text(app.botNone, color = hint, fontSize = 13.sp)
            }
            item {
                Spacer(Modifier.height(10.dp))
                // With max at zero the button stays enabled, and goCreate then shows the limit
                // toast instead of sending a request.
                val atLimit = st.max > 0 && (st.canCreate || buf.size >= st.max)
                val full = created
                Button({ goCreate() }, enabled = !busy && !atLimit,
                    colors = ButtonDefaults.buttonColors(blue, Color.White),
                    shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth()
                ) { Text(if (busy) app.botCreating else if (full) app.sLimit
                    else if (buf.isEmpty()) app.botFirst else app.botAnother,
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
                // Uses the same limit test as atLimit, so the hint matches the button state.
                Text(
                    if (st.max > 0 && (st.canCreate || buf.size >= st.max))
                        "Лимит исчерпан: на этот аккаунт можно ${st.max} ${botPlural(st.max)}"
                    else "Имя бота и логин генерируются сервером уникально",
                    color = hint, fontSize = 11.2.sp,
                    modifier = Modifier.padding(top = 6.dp))
            }
        }
    }
    }
}

// Полноэкранная карточка бота: аватар, токен, адрес API, имя, описание,
// команды, вебхук, документация и удаление. Если бота нет в загруженном
// списке, карточка закрывается.
@Composable
private fun BotDetail(vm: AppVm, st: BotsState, id: String, onClose: () -> Unit,
                      onChat: (String) -> Unit) {
    val ctx = LocalContext.current
    val uri = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    // A missing bot closes the card only once a list has loaded; before that the card renders
    // nothing and waits.
    val bot = st.items.firstOrNull { it.id == id } ?: run {
        LaunchedEffect(Unit) { if (st.loaded) onClose() }
        return
    }
    // Keyed by id, so switching to another bot discards unsaved edits and hides the token again.
    // The confirm flags below are not keyed and carry over.
    var name by remember(id) { mutableStateOf(bot.name) }
    var about by remember(id) { mutableStateOf(bot.about) }
    var cmds by remember(id) { mutableStateOf(bot.cmds) }
    var hook by remember(id) { mutableStateOf(bot.webhook) }
    var show by remember(id) { mutableStateOf(false) }
    var confirmRevoke by remember { mutableStateOf(false) }
    var confirmDel by remember { mutableStateOf(false) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { u: Uri? ->
        onAvatarPicked(scope, vm, st, id, ctx, u)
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
                if (!bot.avatar.isBlank()) {
                    Text("Убрать",
                        Modifier.clip(RoundedCornerShape(50)).clickable {
                            st.act(vm, "/api/mod/bot/avatar/del", JSONObject().put("id", id)) {
                                // Clearing the cache makes avatars load again and show the change.
                                AvatarCache.clear()
                            }
                        }.padding(6.dp),
                        color = red, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            Text("Получил сообщений: " + bot.msgs +
                    (if (bot.pending > 0) " · в очереди " + bot.pending else ""),
                color = muted, fontSize = 13.sp)
            GBtn("Написать боту") { onChat(bot.pub) }
            BLabel("Токен для API")
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(card).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Always 28 dots, so the hidden form does not show the token length.
                Text(if (show) bot.token else "•".repeat(28), color = textMain, fontSize = 14.sp,
                    fontFamily = FontFamily.Monospace)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TokBtn(if (show) "Скрыть" else "Показать", "key", Modifier.weight(1f)) { show = !show }
                    TokBtn("Копировать", "copy", Modifier.weight(1f)) {
                        copyText(ctx, bot.token)
                        vm.toast("Токен скопирован")
                    }
                    TokBtn("Новый", "refresh", Modifier.weight(1f)) { confirmRevoke = true }
                }
                Text("Токен — это пароль бота. Никому его не показывай.", color = muted, fontSize = 12.5.sp)
            }
            BLabel("Адрес API")
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(card)
                .clickable {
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
            // The name is cut to 40 characters and the description to 240 as they are typed.
            Field(name, { name = it.take(40) }, "Имя бота")
            BLabel("Описание")
            Field(about, { about = it.take(240) }, "Что умеет бот", singleLine = false)
            BLabel("Команды — по одной в строке: команда - описание")
            Field(cmds, { cmds = it }, "start - Начать", singleLine = false)
            BLabel("Вебхук (необязательно) — сюда придут события. Пусто — забирай через getUpdates")
            // Trimmed on each change, so leading or trailing spaces cannot be typed at all.
            Field(hook, { hook = it.trim() }, "https://example.com/hook")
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
                        // Falls back to a fixed address while docs is still blank. If no app can
                        // open the link, the failure is ignored.
                        uri.openUri(st.docs.ifBlank { "https://chat.messenger.example/botapi/docs" })
                    } catch (e: Exception) {}
                }.padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically) {
                Ico("doc", 18.dp, blue)
                Spacer(Modifier.width(8.dp))
                Text("Документация по API", color = blue, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
            GBtn("Удалить бота", style = 2) { confirmDel = true }
            Spacer(Modifier.height(24.dp))
        }
    }
    if (confirmRevoke) {
        ConfirmDialog("Выпустить новый токен? Старый перестанет работать сразу.", "Выпустить",
            { confirmRevoke = false }) {
            confirmRevoke = false
            // Shows the new token right away so it can be copied.
            st.act(vm, "/api/mod/bot/token", JSONObject().put("id", id)) { show = true }
        }
    }
    if (confirmDel) {
        ConfirmDialog("Удалить бота? Это нельзя отменить.", "Удалить", { confirmDel = false }) {
            confirmDel = false
            // The card closes only after the delete call succeeds.
            st.act(vm, "/api/mod/bot/delete", JSONObject().put("id", id)) { onClose() }
        }
    }
}

@Composable
private fun BLabel(s: String) = Text(s, color = muted, fontSize = 13.sp,
    fontWeight = FontWeight.SemiBold,
    modifier = Modifier.padding(top = 2.dp, bottom = 2.dp))

@Composable
private fun TokBtn(txt: String, ico: String?, modifier: Modifier,
                   onClick: () -> Unit) = Column(
    modifier.clip(RoundedCornerShape(8.dp)).background(inputBg)
        .clickable { onClick() }.padding(vertical = 9.dp, horizontal = 4.dp),
    horizontalAlignment = Alignment.CenterHorizontally) {
    Ico(ico, 18.dp, blue)
    Spacer(Modifier.height(3.dp))
    Text(txt, color = textMain, fontSize = 11.5.sp)
}

private fun copyText(ctx: Context, text: String) {
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE)
        as android.content.ClipboardManager
    cm.setPrimaryClip(android.content.ClipData.newPlainText("messenger.example", text))
}

// Выбранный файл аватара бота уходит в base64 на /api/mod/bot/avatar/set.
private fun onAvatarPicked(scope: CoroutineScope, vm: AppVm, st: BotsState,
                           id: String, ctx: Context,
                           uri: Uri?) {
    // A null uri means the picker was closed without choosing a file.
    uri ?: return
    st.busy = true
    scope.launch {
        try {
            // Returns before reading the file when max is zero or less; the finally block still
            // clears busy.
            if (st.max <= 0) return@launch
            val bytes = withContext(kotlinx.coroutines.Dispatchers.IO) {
                // Reads the file off the main thread.
                ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            }
            // A stream that cannot be opened gives null, and a zero-length file is also refused
            // with the error toast.
            if (bytes == null || bytes.isEmpty()) { vm.toast(app.sError); return@launch }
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
