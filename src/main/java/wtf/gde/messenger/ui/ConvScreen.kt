/*
 * Shows one conversation as a full-screen chat with a header, a pinned-message bar, the message
 * feed, mention suggestions, a reply or edit bar, a sticker row and a composer. The composer
 * switches between three modes: live voice recording, a paused voice draft, and text input.
 * Per-conversation UI state sits in MutableState holders created with remember(c), so it resets
 * when another conversation opens. The private helpers below receive those holders and change
 * them. While the screen is composed, a LaunchedEffect polls the conversation every two seconds.
 * The feed is rebuilt from confirmed and pending messages into FeedRow items with day separators.
 */
package wtf.gde.messenger.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlin.io.readBytes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.Conv
import wtf.gde.messenger.Msg
import wtf.gde.messenger.Net
import wtf.gde.messenger.Person
import wtf.gde.messenger.screenAct
import wtf.gde.messenger.markPlayed
import wtf.gde.messenger.sendMedia

/** The open conversation (vm.cur): its messages, kept fresh by polling, and the composer. */
@Composable
fun ConvScreen(vm: AppVm, c: Conv) {
    val s = vm.st(c)
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val uri = LocalUriHandler.current
    // Keying every holder on c makes typed text, the reply target, the edit target and the open
    // sheets start fresh whenever a different conversation is shown.
    val input = remember(c) { mutableStateOf("") }
    val reply = remember(c) { mutableStateOf<Msg?>(null) }
    val editing = remember(c) { mutableStateOf<Msg?>(null) }
    val stk = remember(c) { mutableStateOf(false) }
    val rec = remember(c) { mutableStateOf<VoiceRecorder?>(null) }
    val draft = remember(c) { mutableStateOf<VoiceRecorder.Draft?>(null) }
    val groupInfo = remember(c) { mutableStateOf(false) }
    val mnItems = remember(c) { mutableStateOf<List<Person>>(emptyList()) }
    // Holds the message whose action sheet is open, and null closes the sheet; the feed only sets
    // it for messages with an id above zero.
    var menu by remember(c) { mutableStateOf<Msg?>(null) }
    var fwd by remember(c) { mutableStateOf<Msg?>(null) }
    var image by remember(c) { mutableStateOf<String?>(null) }
    // A gift id of 0 means no gift view is open; any positive value shows GiftView for that id.
    var gift by remember(c) { mutableStateOf(0) }
    val circleOn = remember(c) { mutableStateOf(false) }
    // The permission callback gets a granted flag; onVoiceResult starts recording on a grant,
    // which completes a mic tap that first had to ask for permission.
    val micPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { onVoiceResult(ctx, vm, rec, it) }
    // A cancelled picker yields an empty list, which onMediaPicked ignores.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { onMediaPicked(scope, ctx, vm, input, it) }
    val ls = rememberLazyListState()
    // Matches an '@' followed by word characters or Cyrillic letters at the very end of the input,
    // so a lone trailing '@' matches with an empty fragment; for "hi @iv" the match is "@iv".
    val mnRe = remember { Regex("@[\\wА-Яа-яЁё]*$") }
    // Back clears vm.cur, the same effect as the header's back arrow.
    BackHandler { vm.cur = null }
    // Keyed on c, so the hooks are reinstalled and the endless poll loop is cancelled and
    // restarted when the conversation changes; the loop also stops when the screen leaves
    // composition. Played.mark captures this c, so played marks go to this conversation.
    LaunchedEffect(c) {
        MentionRouter.open = vm::openProfile
        Played.mark = { m -> scope.launch { markPlayed(c, m.id) } }
        while (true) { vm.screenAct { vm.pollConv(c, true) }; delay(2000) }
    }
    // Pending messages are appended after the confirmed ones. A Day row is added before the first
    // message and wherever the day label changes. For A(day1), A(day1), B(day2) this gives
    // Day("day0"), M(A,same=false,more=true), M(A,same=true,more=false), Day("day2"),
    // M(B,false,false). "same" also requires the same day, but "more" only checks the next sender.
    val rows = remember(s.msgs, s.pend) {
        val all = s.msgs + s.pend
        buildList {
            all.forEachIndexed { i, m ->
                val day = dayLabel(m.ts)
                val prev = all.getOrNull(i - 1)
                if (prev == null || dayLabel(prev.ts) != day) add(FeedRow.Day(day, "day$i"))
                val next = all.getOrNull(i + 1)
                add(FeedRow.M(m, prev != null && prev.apub == m.apub && dayLabel(prev.ts) == day, next != null && next.apub == m.apub))
            }
        }
    }
    // Keyed on scrollTick and the row count, so a new row or an explicit tick jumps to the end
    // without animation; an empty feed is skipped because lastIndex would be -1.
    LaunchedEffect(s.scrollTick, rows.size) { if (rows.isNotEmpty()) ls.scrollToItem(rows.lastIndex) }
    // frag is recomputed on every recomposition. Because the effect restarts on each change, the
    // 250 ms delay debounces typing, and a search only runs once the fragment has stayed the same
    // for that long. 'd' conversations never get suggestions, and results are capped at five.
    val frag = mnFrag(mnRe, input)
    LaunchedEffect(frag) { if (frag == null || c.t == 'd') mnItems.value = emptyList() else { delay(250); vm.searchPeople(frag) { mnItems.value = it.take(5) } } }
    // 'g' uses a fixed title. 'p' tries the loaded info, then the cached group list, then a
    // fallback. Anything else tries the peer, then the thread list, then an empty string.
    val title = when (c.t) {
        'g' -> "Общий чат"
        'p' -> s.info?.name ?: vm.groups.firstOrNull { it.id == c.id }?.name ?: "Группа"
        else -> s.peer?.name ?: vm.threads.firstOrNull { it.peer.pub == c.id }?.peer?.name ?: ""
    }
    val isBot = s.peer?.bot == true
    Column(Modifier.fillMaxSize().background(ChatBg).statusBarsPadding().navigationBarsPadding().imePadding()) {
        Row(Modifier.fillMaxWidth().background(Card).padding(horizontal = 6.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("‹", Modifier.clickable { vm.cur = null }.padding(horizontal = 12.dp), color = Blue, fontSize = 30.sp)
            Column(Modifier.weight(1f).clickable { onHeaderClick(c, vm, groupInfo) }) {
                Text(title, color = TextMain, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                // Typing names take precedence over online status, and online status is only shown
                // for 'd' conversations.
                Text(if (s.typing.isNotEmpty()) s.typing.joinToString() + " печатает…" else if (c.t == 'd' && s.peer?.online == true) "в сети" else "",
                    color = Muted, fontSize = 13.sp)
            }
        }
        // Tapping the pinned bar scrolls to the pinned message only when it is among the loaded
        // rows; otherwise jumpToMsg shows a toast.
        s.pin?.let { p -> Text("📌 " + p.by + ": " + p.text, Modifier.fillMaxWidth().background(Card2).clickable { jumpToMsg(rows, scope, vm, ls, p.id) }
            .padding(12.dp, 8.dp), color = TextMain, fontSize = 14.sp, maxLines = 1) }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), ls) {
            // The cast assumes Day and M are the only FeedRow kinds.
            items(rows, key = { if (it is FeedRow.M) "m" + it.m.id else (it as FeedRow.Day).key }) { r ->
                when (r) {
                    is FeedRow.Day -> Text(r.label, Modifier.fillMaxWidth().padding(8.dp), color = Muted, fontSize = 13.sp, textAlign = TextAlign.Center)
                    is FeedRow.M -> MessageRow(r.m, c.t == 'd', !r.same, !r.more, s.peerRead, { if (it.id > 0) menu = it }, { vm.openProfile(it.apub) },
                        { if (it.startsWith("video:")) uri.openUri(Net.mediaUrl(it.removePrefix("video:"))) else image = it },
                        { m, k -> vm.react(m.id, k) }, { jumpToMsg(rows, scope, vm, ls, it) }, { gift = it.raw.optJSONObject("gift")?.optInt("id") ?: 0 }, vm::toast,
                        { m, ri, ci -> vm.pressKb(c, m, ri, ci) }, { reply.value = it }, { vm.react(it.id, "heart") })
                }
            }
        }
        mnItems.value.forEach { p -> Text("@" + p.handle.ifBlank { p.name }, Modifier.fillMaxWidth().background(Card).clickable { onMentionPick(mnRe, p, input, mnItems) }
            .padding(14.dp, 10.dp), color = Sky, fontSize = 15.sp) }
        (editing.value ?: reply.value)?.let { m ->
            Row(Modifier.fillMaxWidth().background(Card).padding(14.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text((if (editing.value != null) "Изменение: " else "Ответ ${m.by}: ") + m.text, Modifier.weight(1f), color = Sky, fontSize = 14.sp, maxLines = 1)
                // The input is cleared only when editing, because starting an edit filled the
                // input with the old text; cancelling a reply keeps what was typed.
                Text("✕", Modifier.clickable { if (editing.value != null) input.value = ""; editing.value = null; reply.value = null }.padding(6.dp), color = Muted)
            }
        }
        if (vm.uploading > 0) Text("Отправка файлов: ${vm.uploading}", Modifier.padding(14.dp, 4.dp), color = Muted, fontSize = 13.sp)
        if (stk.value) LazyRow(Modifier.fillMaxWidth().background(Card).padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(SvgStore.stickers, key = { it.id }) { d -> Box(Modifier.semantics { contentDescription = d.label }.clickable { sendStickerAndClose(vm, d, stk) }) { StickerView(d.svg, d.id, 64.dp) } }
        }
        // Snapshots give the branches below stable non-null values for the whole composition.
        val recNow = rec.value
        val draftNow = draft.value
        Row(Modifier.fillMaxWidth().background(Card).padding(8.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            if (recNow != null) {
                // Both loops are tied to this recorder and are cancelled once rec becomes null and
                // this branch leaves composition. tick runs every 100 ms, while the elapsed
                // seconds are sampled every 500 ms.
                LaunchedEffect(recNow) { while (true) { recNow.tick(); delay(100) } }
                var sec by remember(recNow) { mutableStateOf(0) }
                LaunchedEffect(recNow) { while (true) { sec = recNow.seconds(); delay(500) } }
                // For 75 seconds this shows 1:15.
                Text("● Запись %d:%02d".format(sec / 60, sec % 60), Modifier.weight(1f).padding(8.dp), color = Red, fontSize = 16.sp)
                Chip("Пауза", color = Muted) { pauseRecording(recNow, vm, rec, draft) }
                Chip("Отправить") { sendRecording(recNow, vm, rec) }
            } else if (draftNow != null) {
                Text("Черновик ${draftNow.dur} с", Modifier.weight(1f).padding(8.dp), color = TextMain, fontSize = 16.sp)
                Chip("Удалить", color = Red) { draftNow.file.delete(); draft.value = null }
                Chip("Отправить") { sendDraft(draftNow, vm, draft) }
            } else {
                Text("＋", Modifier.clickable { picker.launch("*/*") }.padding(6.dp), color = Blue, fontSize = 24.sp)
                Text("☺", Modifier.clickable { stk.value = !stk.value }.padding(6.dp), color = Blue, fontSize = 22.sp)
                Field(input.value, { onInputChanged(vm, input, it) }, "Сообщение", Modifier.weight(1f), singleLine = false)
                val can = input.value.isNotBlank()
                // A circle recording is offered only when the input is empty, the peer is not a
                // bot and no edit is in progress.
                if (!can && !isBot && editing.value == null) Text("⭕", Modifier.clickable { circleOn.value = true }.padding(6.dp), fontSize = 20.sp)
                // One button both sends text and starts the mic; onSendClick decides from can,
                // isBot and the edit state.
                Text(if (can) "➤" else "🎤", Modifier.clickable { onSendClick(can, isBot, vm, editing, ctx, micPerm, rec, input, reply, stk) }.padding(6.dp),
                    color = Blue, fontSize = 22.sp)
            }
        }
    }
    menu?.let { m ->
        GSheet(m.by.ifBlank { "Сообщение" }, { menu = null }, "Закрыть") {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only the first six reactions are offered; picking one reacts and closes the
                // sheet.
                SvgStore.reactions.take(6).forEach { (k, _) -> Text(RxGlyph.of(k), Modifier.clickable { vm.react(m.id, k); menu = null }.padding(4.dp), fontSize = 24.sp) }
            }
            Column {
                MenuItem("reply", "Ответить") { reply.value = m; menu = null }
                if (m.text.isNotBlank()) MenuItem("copy", "Копировать") { copyText(ctx, m.text); menu = null }
                // Editing is limited to your own text messages, and the input is filled with the
                // current text so the send button submits the edit.
                if (m.mine && m.kind == "text") MenuItem("edit", "Изменить") { editing.value = m; input.value = m.text; menu = null }
                if (c.t == 'g') MenuItem("pin", "Закрепить") { vm.pin(m.id); menu = null }
                MenuItem("fwd", "Переслать") { fwd = m; menu = null }
                if (m.mine) MenuItem("del", "Удалить", Red) { vm.delete(m.id); menu = null }
            }
        }
    }
    // The forward list leaves out the current conversation; picking a target forwards the message
    // and closes the sheet.
    fwd?.let { m -> FullSheet("Переслать", { fwd = null }) {
        LazyColumn { items(chatItems(vm).filter { it.c != c }, key = { it.c.key }) { x ->
            Text(x.title, Modifier.fillMaxWidth().clickable { vm.forward(m, x.c); fwd = null }.padding(16.dp, 14.dp), color = TextMain, fontSize = 16.sp)
        } }
    } }
    if (groupInfo.value) GroupInfoSheet(vm, c) { groupInfo.value = false }
    image?.let { p -> FullSheet("Фото", { image = null }) { RemoteImage(p, Modifier.fillMaxSize(), ContentScale.Fit) } }
    if (circleOn.value) CircleRecorder(vm, { circleOn.value = false }) { b, d -> onCircleSend(vm, circleOn, b, d) }
    // The peer id is passed only in 'd' conversations; other types pass null.
    if (gift > 0) GiftView(vm, gift, if (c.t == 'd') c.id else null, {}) { gift = 0 }
}

/** Sends the picked photos and videos to the open conversation, with the typed text as their caption. */
private suspend fun pickMediaUris(ctx: Context, uris: List<Uri>, vm: AppVm, input: MutableState<String>) {
    // Reads vm.cur after the picker returns, so the media goes to whichever conversation is open
    // then, and nothing is sent if none is open.
    val c = vm.cur ?: return
    // Preparation runs on the IO dispatcher, and problems are reported through vm.toast.
    val items = withContext(Dispatchers.IO) { MediaPrep.prepare(ctx, uris) { vm.toast(it) } }
    // If nothing could be prepared, the typed text stays in the composer.
    if (items.isEmpty()) return
    // The caption is taken and the input cleared before sending, so the text is not sent a second
    // time as a plain message.
    val cap = input.value.trim()
    input.value = ""
    sendMedia(items, vm, cap, c)
}

// Helpers of the conversation screen: the jump-to-message scroll, the media and voice-recording
// handlers, the header and profile click handlers, and the mention helpers.

fun jumpToMsg(list: List<FeedRow>, scope: CoroutineScope, vm: AppVm, ls: LazyListState, id: Int) {
    // The index counts Day rows too, so it lines up with the LazyColumn item index; only already
    // loaded messages can be found.
    val i = list.indexOfFirst { r -> r is FeedRow.M && r.m.id == id }
    if (i >= 0) scope.launch { ls.animateScrollToItem(i) }
    else vm.toast("Это сообщение глубже загруженной истории")
}

private fun onMediaPicked(scope: CoroutineScope, ctx: Context, vm: AppVm, input: MutableState<String>, uris: List<Uri>) {
    // An empty list means the picker was cancelled.
    if (uris.isNotEmpty()) scope.launch { pickMediaUris(ctx, uris, vm, input) }
}

/**
 * Runs after the permission prompt and repeats the start sequence that startRec uses when
 * permission was already granted.
 */
private fun onVoiceResult(ctx: Context, vm: AppVm, rec: MutableState<VoiceRecorder?>, ok: Boolean) {
    if (ok) {
        val r = VoiceRecorder(ctx)
        if (r.start()) rec.value = r else vm.toast("Не удалось включить микрофон")
    } else vm.toast("Нужен доступ к микрофону")
}

private fun startRec(ctx: Context, micPerm: ManagedActivityResultLauncher<String, Boolean>, vm: AppVm, rec: MutableState<VoiceRecorder?>) {
    // Without the permission, asks for it and stops here; recording then starts from the launcher
    // callback.
    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        micPerm.launch(Manifest.permission.RECORD_AUDIO); return
    }
    val r = VoiceRecorder(ctx)
    if (r.start()) rec.value = r else vm.toast("Не удалось включить микрофон")
}

/** Finish recording and send the voice message; too short a recording is only reported. */
private fun sendRec(vm: AppVm, rec: MutableState<VoiceRecorder?>, r: VoiceRecorder) {
    // finish returns null when the recording is too short. rec is cleared in both cases, so the
    // composer goes back to text mode.
    val res = r.finish()
    rec.value = null
    if (res == null) vm.toast("Слишком коротко")
    else vm.sendVoice(res.bytes, res.dur, res.peaks)
}

// Header tap: a 'p' conversation opens the group info, a 'd' conversation opens the profile.
private fun onHeaderClick(c: Conv, vm: AppVm, groupInfo: MutableState<Boolean>) {
    // Other conversation types, such as 'g', ignore header taps.
    if (c.t == 'p') groupInfo.value = true
    else if (c.t == 'd') vm.openProfile(c.id)
}

private fun onProfileClick(vm: AppVm, c: Conv) {
    vm.openProfile(c.id)
}

// @-mention autocomplete over the composer. `mnFrag` returns the fragment matched by `mnRe`
// minus the '@' when it starts a word, `onMentionPick` rewrites the input with the chosen
// handle and clears the picker list.
private fun mnFrag(mnRe: Regex, input: MutableState<String>): String? {
    // The '@' must start the input or follow whitespace or '('. "hi @iv" gives "iv", a trailing
    // "@" gives "", and "a@b" gives null, which also avoids matching e-mail addresses.
    val m = mnRe.find(input.value) ?: return null
    if (m.range.first > 0) {
        val p = input.value[m.range.first - 1]
        if (!p.isWhitespace() && p != '(') return null
    }
    return m.value.drop(1)
}

/** Drop the matched "@frag" and append "@handle " (the person's key when the handle is blank). */
private fun onMentionPick(mnRe: Regex, p: Person, input: MutableState<String>, mnItems: MutableState<List<Person>>) {
    // With the handle "ivan", "hi @iv" becomes "hi @ivan ". Without a match the input is left
    // unchanged, but the list is still cleared.
    val m = mnRe.find(input.value)
    if (m != null) input.value = input.value.substring(0, m.range.first) +
        "@" + (if (p.handle.isBlank()) p.pub else p.handle) + " "
    mnItems.value = emptyList()
}

private fun sendStickerAndClose(vm: AppVm, d: StickerDef, stk: MutableState<Boolean>) {
    vm.sendSticker(d.id); stk.value = false
}

private fun sendRecording(recNow: VoiceRecorder, vm: AppVm, rec: MutableState<VoiceRecorder?>) {
    sendRec(vm, rec, recNow)
}

private fun pauseRecording(recNow: VoiceRecorder, vm: AppVm, rec: MutableState<VoiceRecorder?>, draft: MutableState<VoiceRecorder.Draft?>) {
    // pause returns null when the recording is too short. The recorder is dropped either way, and
    // only a usable draft is kept.
    val dr = recNow.pause()
    rec.value = null
    if (dr == null) vm.toast("Слишком коротко") else { draft.value = dr }
}

private fun sendDraft(draftNow: VoiceRecorder.Draft, vm: AppVm, draft: MutableState<VoiceRecorder.Draft?>) {
    // A failed read becomes an empty array, so it falls under the size check below and is reported
    // rather than sent.
    val b = try { draftNow.file.readBytes() } catch (e: Exception) { ByteArray(0) }
    // The file is deleted before sending because its bytes are already in memory.
    draftNow.file.delete(); draft.value = null
    // Too small a file means the recording failed
    if (b.size > 800) vm.sendVoice(b, draftNow.dur, draftNow.peaks) else vm.toast("Запись не получилась")
}

private fun onInputChanged(vm: AppVm, input: MutableState<String>, it: String) {
    // Only non-empty text sends a typing signal, so clearing the field does not.
    input.value = it; if (it.isNotEmpty()) vm.typing()
}

private fun onSendClick(
    can: Boolean,
    isBot: Boolean,
    vm: AppVm,
    editing: MutableState<Msg?>,
    ctx: Context,
    micPerm: ManagedActivityResultLauncher<String, Boolean>,
    rec: MutableState<VoiceRecorder?>,
    input: MutableState<String>,
    reply: MutableState<Msg?>,
    stk: MutableState<Boolean>,
) {
    // With no text, tapping starts voice recording, except while editing or with a bot, where it
    // does nothing. With an edit pending, it submits the edit and clears the state on success.
    // Otherwise it sends with the reply id, or 0 when there is none, and clears input and reply on
    // success. The second callback puts text t back only if the user has not typed since. The
    // sticker row closes right away.
    val e = editing.value
    if (!can) { if (e == null && !isBot) startRec(ctx, micPerm, vm, rec) }
    else if (e != null) vm.edit(e.id, input.value) { editing.value = null; input.value = "" }
    else { vm.send(input.value, reply.value?.id ?: 0, { input.value = ""; reply.value = null }, { t -> if (input.value.isBlank()) { input.value = t } }); stk.value = false }
}

private fun onCircleSend(vm: AppVm, circleOn: MutableState<Boolean>, bytes: ByteArray, dur: Int) {
    // Closes the circle recorder before sending, so the sheet disappears even while the upload is
    // still going.
    circleOn.value = false; vm.sendCircle(bytes, dur)
}

@Composable
fun MenuItem(icon: String, label: String, color: Color = textMain, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 18.dp, vertical = 13.dp), verticalAlignment = Alignment.CenterVertically) {
        Ico(icon, 22.dp, if (color == textMain) blue else color); Spacer(Modifier.width(14.dp))
        Text(label, color = color, fontSize = 17.sp)
    }
}
