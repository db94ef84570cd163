/*
 * Channel screens for browsing and following channels, reading and writing posts, commenting,
 * reposting and managing subscribers. Each sheet keeps its data in remembered state and reloads it
 * from the server in a LaunchedEffect keyed on a tick counter; an action posts to the channel's
 * "/act" endpoint and on success bumps the tick, so the list is read again rather than patched
 * locally. Child sheets open when a nullable state holds a value, and their close callback clears
 * that state and usually bumps the parent's tick so the parent reloads. A channel reply passes
 * through onChannelJson, which also closes dialogs left pointing at posts that no longer exist.
 */
package wtf.gde.messenger.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URLEncoder
import kotlinx.coroutines.launch
import org.json.JSONObject
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.Conv
import wtf.gde.messenger.b
import wtf.gde.messenger.i
import wtf.gde.messenger.l
import wtf.gde.messenger.list
import wtf.gde.messenger.o
import wtf.gde.messenger.s
import wtf.gde.messenger.uploadChannel

/**
 * Form-encodes with UTF-8 for paths and queries, for example "a b/c" becomes "a+b%2Fc".
 */
fun enc(v: String): String = URLEncoder.encode(v, "UTF-8")

/** A reaction to a channel post; the same reaction again takes it back. */
fun react(vm: AppVm, cid: String, pid: Int, emoji: String, onChanged: () -> Unit) =
    vm.call("/api/mod/ch/${enc(cid)}/act", JSONObject().put("act", "react").put("id", pid).put("r", emoji)) { onChanged() }

/** After a comment is deleted: the list starts over and reloads. */
class CommentDeleteDone(private val rev: androidx.compose.runtime.MutableState<Int>, private val tick: androidx.compose.runtime.MutableState<Int>) : (JSONObject) -> Unit {
    /**
     * The server reply is not read; each call makes a ResetAndBumpTick over the same two states
     * and runs it.
     */
    override fun invoke(d: JSONObject) = ResetAndBumpTick(rev, tick)()
}

/** Channels: those one follows or runs, and a new one. */
@Composable
fun ChannelsSheet(vm: AppVm, onClose: () -> Unit) {
    // Filled from "items" of "/api/mod/ch".
    var items by remember { mutableStateOf(listOf<JSONObject>()) }
    // open holds a channel id and shows that channel's page; promo holds the id for the ad
    // cabinet; subsOf keeps the whole channel object because SubsSheet needs its id and owner.
    var open by remember { mutableStateOf<String?>(null) }
    var promo by remember { mutableStateOf<String?>(null) }
    var subsOf by remember { mutableStateOf<JSONObject?>(null) }
    var name by remember { mutableStateOf("") }
    // Each increment restarts the effect below and reloads the list.
    var tick by remember { mutableStateOf(0) }
    LaunchedEffect(tick) { vm.call("/api/mod/ch") { items = it.list("items") } }
    FullSheet("Каналы", onClose) {
        Row(Modifier.padding(horizontal = 14.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            // Input is cut to 60 characters as it is typed.
            Field(name, { name = it.take(60) }, "Новый канал", Modifier.weight(1f))
            // The trimmed name is sent as is, even when blank; on success the field clears, the
            // list reloads and the new channel's page opens from the returned "id".
            Chip("Создать") { vm.call("/api/mod/ch", JSONObject().put("act", "new").put("name", name.trim())) { name = ""; tick++; open = it.s("id") } }
        }
        LazyColumn(Modifier.fillMaxSize().padding(top = 8.dp)) {
            // Rows are keyed and typed through wrappers over the current list, reading each
            // channel's "id" for the key.
            items(items.size, ChannelListItemKey({ (it as JSONObject).s("id") }, items), ChannelListItemContentType(ChannelListDefaultContentType, items)) { k ->
                val c = items[k]
                // mine comes from the "can" flag and owner from comparing "owner" with vm.myPub; a
                // missing "last" or "ad" becomes an empty object, so the row's text reads give ""
                // and those lines stay hidden. Errors reach a toast through toString.
                channelRow(vm, c, c.o("last") ?: JSONObject(), c.b("can"), c.b("sub"), ChannelOpenAction({ open = it }, c), { tick++ },
                    c.s("owner") == vm.myPub, { promo = c.s("id") }, { subsOf = c }, c.o("ad") ?: JSONObject(), { vm.toast(it.toString()) })
            }
        }
    }
    // The sheets come after FullSheet so they are drawn over it; each close bumps tick so
    // subscription or promotion changes show in the list.
    open?.let { ChannelPage(vm, it) { open = null; tick++ } }
    promo?.let { AdCabinetSheet(vm, it) { promo = null; tick++ } }
    subsOf?.let { SubsSheet(vm, it.s("id"), it.s("owner") == vm.myPub) { subsOf = null; tick++ } }
}

/**
 * One channel in the list: its name, subscribers and last post. Others' channels are followed or left from here;
 * the team sees the subscribers, and the owner promotes the channel and sees how its campaign stands.
 */
@Composable
fun channelRow(
    vm: AppVm, c: JSONObject, last: JSONObject, mine: Boolean, sub: Boolean, onOpen: () -> Any?, onChanged: () -> Any?,
    owner: Boolean, onPromote: () -> Any?, onSubs: () -> Any?, ad: JSONObject, fail: (Any?) -> Any?
) {
    // A tap anywhere on the row opens the channel; the chips inside take their own taps.
    Row(Modifier.fillMaxWidth().clickable { onOpen() }.padding(14.dp, 10.dp), Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
        Avatar(c.s("id"), "", c.s("name"), 44.dp)
        Column(Modifier.weight(1f), Arrangement.spacedBy(2.dp)) {
            Text(c.s("name"), color = TextMain, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // The " · ваш" suffix marks channels where the user is on the team ("can").
            Text("${c.i("subs")} подписчиков" + if (mine) " · ваш" else "", color = Muted, fontSize = 13.sp)
            if (last.s("text").isNotBlank()) Text(last.s("text"), color = Dim, fontSize = 13.sp, maxLines = 1)
            // The campaign status line appears only when "ad" has a non-blank "st", coloured by
            // stColor.
            if (ad.s("st").isNotBlank()) Text("Реклама: " + ad.s("st"), color = stColor(ad.s("st")), fontSize = 12.sp)
            Row(Modifier.padding(top = 4.dp), Arrangement.spacedBy(6.dp)) {
                // Following is offered only for channels the user is not on the team of; label and
                // colour follow the current sub flag.
                if (!mine) Chip(if (sub) "Отписаться" else "Подписаться", small = true, color = if (sub) Muted else Blue) {
                    // Errors go to the caller's fail handler instead of the default, and success
                    // calls onChanged so the list reloads with the new state.
                    vm.call("/api/mod/ch/${enc(c.s("id"))}/act", JSONObject().put("act", if (sub) "unsub" else "sub"), fail = { fail(it) }) { onChanged() }
                }
                // Team members see subscribers; only the owner, a narrower flag than team, gets
                // the promote chip.
                if (mine) Chip("Подписчики", small = true) { onSubs() }
                if (owner) Chip("Продвигать", small = true, color = Sky) { onPromote() }
            }
        }
    }
}

/**
 * A channel's JSON into the page's states: the channel, its posts and whether earlier ones exist. What was open on a
 * post that is gone (deleted meanwhile) closes, with a word to the user; a reply for another channel is dropped.
 */
fun onChannelJson(
    items: List<*>, vm: AppVm, text: String, ch: MutableState<*>, posts: MutableState<*>, more: MutableState<*>,
    editPost: MutableState<*>, delPost: MutableState<*>, cmPid: MutableState<*>, repost: MutableState<*>, json: JSONObject
) {
    // The reply's "id" must equal text, otherwise nothing changes.
    if (json.s("id") != text) return
    @Suppress("UNCHECKED_CAST") (ch as MutableState<JSONObject?>).value = json
    @Suppress("UNCHECKED_CAST") (posts as MutableState<List<JSONObject>>).value = json.list("posts")
    @Suppress("UNCHECKED_CAST") (more as MutableState<Boolean>).value = json.b("more")
    // gone is the set of post ids in items (the list before this reply) missing from the new
    // "posts". For example items {1, 2, 3} and a reply with {2, 3, 4} give gone = {1}.
    val ids = json.list("posts").map { it.i("id") }.toSet()
    val gone = items.map { (it as JSONObject).i("id") }.filter { it !in ids }.toSet()
    var closed = false
    // Edit, delete and repost each hold a post object; any holding a gone post is cleared. A null
    // state gives a null id, which is never in gone.
    for (st in listOf(editPost, delPost, repost)) if ((st.value as? JSONObject)?.i("id") in gone) { @Suppress("UNCHECKED_CAST") (st as MutableState<JSONObject?>).value = null; closed = true }
    // cmPid uses 0 for closed comments, so a gone id resets to 0.
    if (cmPid.value in gone) { @Suppress("UNCHECKED_CAST") (cmPid as MutableState<Int>).value = 0; closed = true }
    // One toast however many dialogs closed.
    if (closed) vm.toast("Пост удалён")
}

/** A channel: its posts with earlier ones on demand, reactions, comments and reposts; its team writes, edits and deletes. */
@Composable
fun ChannelPage(vm: AppVm, cid: String, onClose: () -> Unit) {
    // One encoded base path serves the load and every action.
    val base = "/api/mod/ch/" + enc(cid)
    val posts = remember { mutableStateOf(listOf<JSONObject>()) }
    val more = remember { mutableStateOf(false) }
    val chState = remember { mutableStateOf<JSONObject?>(null) }
    // ch is read for drawing; chState itself is passed to the reply handler, which writes it.
    val ch by chState
    var tick by remember { mutableStateOf(0) }
    var text by remember { mutableStateOf("") }
    val editPost = remember { mutableStateOf<JSONObject?>(null) }
    val delPost = remember { mutableStateOf<JSONObject?>(null) }
    // 0 means the comments sheet is closed; a positive value is the post whose comments show.
    val cmPid = remember { mutableStateOf(0) }
    val repostState = remember { mutableStateOf<JSONObject?>(null) }
    var repost by repostState
    var subs by remember { mutableStateOf(false) }
    // Photos picked for the next post, kept until it is published.
    var att by remember { mutableStateOf(listOf<AppVm.Outgoing>()) }
    val ctx = LocalContext.current
    // Picked images are prepared and appended, so several picks add up; preparation errors show as
    // toasts.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { u -> att = att + MediaPrep.prepare(ctx, u) { vm.toast(it) } }
    // posts.value is taken when the effect starts, so the handler gets the list from before this
    // reload to find posts that disappeared.
    LaunchedEffect(tick) { vm.call(base) { ChannelJsonHandler(posts.value, vm, cid, chState, posts, more, editPost, delPost, cmPid, repostState)(it) } }
    // Shared by subscribe, edit and delete: on success tick reloads the channel.
    fun act(body: JSONObject) = vm.call("$base/act", body) { tick++ }
    val c = ch
    FullSheet(c?.s("name") ?: "Канал", onClose) {
        // Nothing is drawn inside the sheet until the first reply sets the channel.
        if (c == null) return@FullSheet
        Row(Modifier.padding(horizontal = 14.dp), Arrangement.spacedBy(8.dp)) {
            Chip("${c.i("subs")} подписчиков", small = true) { subs = true }
            if (!c.b("can")) Chip(if (c.b("sub")) "Отписаться" else "Подписаться", small = true, color = if (c.b("sub")) Muted else Blue) {
                act(JSONObject().put("act", if (c.b("sub")) "unsub" else "sub"))
            }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The "earlier" item comes first, since earlier posts belong above the loaded ones.
            if (more.value) item { ShowEarlierItem(vm, base, posts, more)(this) }
            if (posts.value.isEmpty()) item { EmptyPostsNotice(c)(this) }
            // Posts are keyed by id; the edit and delete actions fill editPost and delPost, the
            // comments setter fills cmPid, and repost takes this post.
            items(posts.value, key = { it.i("id") }) { p -> PostCard(vm, cid, p, c.b("can"), { tick++ }, EditPostAction(p, editPost), DeletePostAction(p, delPost), CmPidSetter(cmPid)) { repost = p } }
        }
        // Only the channel's team gets the composer.
        if (c.b("can")) Row(Modifier.padding(14.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            Text(if (att.isEmpty()) "＋" else "🖼${att.size}", Modifier.clickable { pick.launch("image/*") }.padding(4.dp), color = Blue, fontSize = 20.sp)
            Field(text, { text = it }, "Новый пост", Modifier.weight(1f), singleLine = false)
            Chip("Опубликовать") {
                // The attachments are captured before the coroutine starts, because att is cleared
                // once the post exists and the upload still needs them.
                val items = att
                vm.launchAct {
                    // req gives null on failure, and the coroutine stops there, keeping the text
                    // and attachments for another try.
                    val d = vm.req("$base/act", JSONObject().put("act", "post").put("text", text.trim())) ?: return@launchAct
                    text = ""; att = emptyList(); tick++
                    // The post's photos go up once it exists, then it shows them.
                    if (items.isNotEmpty()) uploadChannel(vm, items, cid, d.i("id")) { tick++ }
                }
            }
        }
    }
    // remember(p) starts the draft over from the post's text whenever another post is opened for
    // editing.
    editPost.value?.let { p ->
        var t by remember(p) { mutableStateOf(p.s("text")) }
        // The sheet closes right after the edit is sent, without waiting for the reply; the reload
        // comes from act's tick.
        GSheet("Изменить пост", { act(JSONObject().put("act", "edit").put("id", p.i("id")).put("text", t.trim())); editPost.value = null }, "Сохранить") {
            Field(t, { t = it }, "Текст поста", singleLine = false)
        }
    }
    // Dismiss and confirm both close the dialog; only confirm sends "del" with the post's id.
    delPost.value?.let { p -> ConfirmDialog("Удалить пост?", "Удалить", { delPost.value = null }) { delPost.value = null; act(JSONObject().put("act", "del").put("id", p.i("id"))) } }
    // Comments, repost and subscribers need the loaded channel, so they are skipped before the
    // first reply.
    if (c == null) return
    // Each post's comments live under "$base/cm/<id>"; closing resets cmPid and reloads so the
    // comment count refreshes.
    if (cmPid.value > 0) CommentsSheet(vm, cid, "$base/cm/${cmPid.value}", c.b("can")) { cmPid.value = 0; tick++ }
    repost?.let { p -> RepostSheet(vm, c, p) { repost = null } }
    // The subscribers sheet gets owner status so only the owner can change admins.
    if (subs) SubsSheet(vm, cid, c.s("owner") == vm.myPub) { subs = false }
}

@Composable
private fun PostCard(vm: AppVm, cid: String, p: JSONObject, can: Boolean, onChanged: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit, onComments: (Int) -> Unit, onRepost: () -> Unit) {
    // The emoji picker's open state belongs to this card alone.
    val picker = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Card).padding(14.dp), Arrangement.spacedBy(8.dp)) {
        p.o("fwd")?.let { Text("Репост из «${it.s("by")}»", color = Sky, fontSize = 12.sp) }
        MsgText(p.s("text")) {}
        // Each attachment is fetched by id from the attachment endpoint.
        p.list("att").forEach { RemoteImage("/api/mod/att/" + it.s("id"), Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))) }
        Text(fmtTime(p.l("ts")) + if (p.b("edited")) " · изм." else "", color = Dim, fontSize = 12.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            val rx = p.o("rx")
            // "rx" maps each emoji to its count "n" and whether the user reacted ("me", shown in
            // blue); tapping a reaction sends it again through react.
            if (rx != null) for (k in rx.keys()) { val r = rx.getJSONObject(k); Chip("$k ${r.i("n")}", small = true, color = if (r.b("me")) Blue else Muted) { react(vm, cid, p.i("id"), k, onChanged) } }
            Chip("☺", small = true, color = Muted) { picker.value = !picker.value }
            Chip("Комментарии · ${p.i("cm")}", small = true) { onComments(p.i("id")) }
            Chip("Репост", small = true) { onRepost() }
            // Edit and delete appear only for the channel's team.
            if (can) { Chip("Изменить", small = true, color = Muted, onClick = onEdit); Chip("Удалить", small = true, color = Red, onClick = onDelete) }
        }
        if (picker.value) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            with(PostChannelChips(picker, vm, cid, p, onChanged)) { invoke() }
        }
    }
}

/** A post's comments: read, written (with a photo, if picked) and deleted by their authors or the channel's team. */
@Composable
fun CommentsSheet(vm: AppVm, cid: String, base: String, can: Boolean, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // Image preparation runs in this scope, outside the picker callback.
    val scope = rememberCoroutineScope()
    val rev = remember { mutableStateOf(0) }
    val tick = remember { mutableStateOf(0) }
    var items by remember { mutableStateOf(listOf<JSONObject>()) }
    var text by remember { mutableStateOf("") }
    val photo = remember { mutableStateOf<AppVm.Outgoing?>(null) }
    // A cancelled pick gives null and is ignored; otherwise the prepared image is put into photo.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { u -> if (u != null) scope.launch { pickCommentImage(ctx, u, vm, photo) } }
    // tick keys the reload; both sending and deleting bump it.
    LaunchedEffect(tick.value) { vm.call(base) { items = it.list("items") } }
    FullSheet("Комментарии", onClose) {
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 14.dp)) {
            val keyAt = CommentsItemKeyAt({ (it as JSONObject).i("id") }, items)
            // A row without a key from keyAt falls back to its index.
            items(items.size, { keyAt(it) ?: it }, CommentsItemTypeAt(CommentsItemNoKey, items)) { k ->
                val x = items[k]
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), Arrangement.spacedBy(10.dp), Alignment.Top) {
                    Avatar(x.s("pub"), "", x.s("by"), 34.dp)
                    Column(Modifier.weight(1f)) {
                        Text(x.s("by"), color = Sky, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        if (x.s("text").isNotBlank()) Text(x.s("text"), color = TextMain, fontSize = 15.sp)
                        x.o("att")?.let { RemoteImage("/api/mod/att/" + it.s("id"), Modifier.padding(top = 4.dp).clip(RoundedCornerShape(10.dp)).fillMaxWidth(0.6f)) }
                    }
                    // Deleting is offered to the comment's author ("mine") or to the channel's
                    // team.
                    if (x.b("mine") || can) Text("Удалить", Modifier.clickable(onClick = CommentDeleteClick(vm, base, x, rev, tick)).padding(4.dp), color = Red, fontSize = 13.sp)
                }
            }
        }
        Row(Modifier.padding(14.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            Text(if (photo.value != null) "🖼" else "＋", Modifier.clickable { pick.launch("image/*") }.padding(4.dp), color = Blue, fontSize = 20.sp)
            Field(text, { text = it }, "Комментарий", Modifier.weight(1f))
            Chip("Отправить") {
                // The photo is read once here, so the branch and the upload use the same value.
                val ph = photo.value
                val body = JSONObject().put("text", text.trim())
                // Both paths end in send; success clears the text and photo and reloads the list.
                val send = { b: JSONObject -> vm.call(base, b) { text = ""; photo.value = null; tick.value++ } }
                // Without a photo the comment goes straight away; with one, the image is first
                // uploaded with the channel and its size, and the returned id is sent as "att".
                if (ph == null) send(body)
                else vm.launchAct { send(body.put("att", vm.uploadRetry("/api/mod/att?ch=${enc(cid)}&w=${ph.w}&h=${ph.h}", ph.bytes, ph.mime).s("id"))) }
            }
        }
    }
}

/** A channel's subscribers; its owner makes them admins or takes that back. */
@Composable
fun SubsSheet(vm: AppVm, cid: String, owner: Boolean, onClose: () -> Unit) {
    val tick = remember { mutableStateOf(0) }
    var items by remember { mutableStateOf(listOf<JSONObject>()) }
    // Reloads whenever an admin change bumps tick.
    LaunchedEffect(tick.value) { vm.call("/api/mod/ch/${enc(cid)}/subs") { items = it.list("items") } }
    FullSheet("Подписчики", onClose) {
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
            // Rows are keyed by "pub", falling back to the index when there is none.
            val keyAt = SubsItemKeyAt({ (it as JSONObject).s("pub") }, items)
            items(items.size, { keyAt(it) ?: it }, SubsItemTypeAt(SubsNoKey, items)) { k ->
                val x = items[k]
                Row(Modifier.fillMaxWidth().clickable(onClick = SubsOpenProfile(vm, x)).padding(vertical = 8.dp), Arrangement.spacedBy(10.dp), Alignment.CenterVertically) {
                    Avatar(x.s("pub"), x.s("avatar"), x.s("name"), 38.dp)
                    Text(x.s("name"), Modifier.weight(1f), color = TextMain, fontSize = 16.sp)
                    // Only the owner sees the admin chip; its label and colour follow "adm".
                    if (owner) Chip(if (x.b("adm")) "Админ ✓" else "Сделать админом", small = true, color = if (x.b("adm")) Green else Muted, onClick = SubsAdminToggle(vm, cid, x, tick))
                }
            }
        }
    }
}

/**
 * The story target sends {"to":"story"}.
 */
@Composable
fun RepostStory(vm: AppVm, cid: String, p: JSONObject, onClose: () -> Unit, busy: androidx.compose.runtime.MutableState<Boolean>) =
    RepostTarget("В историю", "Пост покажется в вашей истории", busy) { repostSheetGo(vm, cid, p, busy, onClose, JSONObject().put("to", "story")) }

/**
 * A channel target sends {"to":"ch"} with that channel's id.
 */
@Composable
fun RepostMine(c: JSONObject, vm: AppVm, cid: String, p: JSONObject, onClose: () -> Unit, busy: androidx.compose.runtime.MutableState<Boolean>) =
    RepostTarget(c.s("name"), "ваш канал", busy) { repostSheetGo(vm, cid, p, busy, onClose, JSONObject().put("to", "ch").put("id", c.s("id"))) }

@Composable
internal fun RepostPeer(x: RpPeer, vm: AppVm, cid: String, p: JSONObject, onClose: () -> Unit, busy: androidx.compose.runtime.MutableState<Boolean>) =
    RepostTarget(x.name, if (x.handle.isBlank()) "" else "@" + x.handle, busy) { repostSheetGo(vm, cid, p, busy, onClose, JSONObject().put("to", "dm").put("pub", x.pub)) }

/**
 * Every target shares busy and is disabled while it is true, so one repost runs at a time.
 */
@Composable
private fun RepostTarget(title: String, sub: String, busy: androidx.compose.runtime.MutableState<Boolean>, onClick: () -> Unit) =
    Column(Modifier.fillMaxWidth().clickable(enabled = !busy.value, onClick = onClick).padding(horizontal = 14.dp, vertical = 10.dp)) {
        Text(title, color = TextMain, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        if (sub.isNotBlank()) Text(sub, color = Muted, fontSize = 13.sp)
    }
