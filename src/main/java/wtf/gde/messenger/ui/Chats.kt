/*
 * The chats tab: it merges the view model's DM threads and groups with the general chat into one
 * list, pinned chats first, and redraws it from vm state on each composition. While no
 * conversation is open, a loop reloads threads every five seconds. A long press opens a pin/mute
 * menu, and header chips open the channels, new group and people sheets, where picking a person
 * opens a DM. The people sheet loads contacts and people once and searches after a pause in
 * typing; the profile sheet shows a person or hands a bot to its own page.
 */
package wtf.gde.messenger.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.Conv
import wtf.gde.messenger.Person
import wtf.gde.messenger.Profile
import wtf.gde.messenger.screenAct

/** One row of the chats list: the general chat, a DM thread or a group. */
class ChatItem(val c: Conv, val title: String, val last: String, val ts: Long, val unread: Int, val pub: String = "", val avatar: String = "", val online: Boolean = false)

/** The general chat, then DM threads and groups, newest first; pinned chats go before the rest. */
fun chatItems(vm: AppVm): List<ChatItem> {
    /**
     * A thread's last line gets "Вы: " when the user sent it; groups carry no pub, avatar or
     * online state, so their rows use the defaults.
     */
    val l = vm.threads.map { ChatItem(Conv('d', it.peer.pub), it.peer.name, (if (it.mine) "Вы: " else "") + it.last, it.ts, it.unread, it.peer.pub, it.peer.avatar, it.peer.online) } +
        vm.groups.map { ChatItem(Conv('p', it.id), it.name, it.last, it.ts, it.unread) }
    /**
     * The general chat gets ts Long.MAX_VALUE, which also hides its time. The second sort is
     * stable, so pinned chats move up but keep their order within each part: with thread A pinned,
     * A comes first, then the general chat, then the rest newest first.
     */
    return (listOf(ChatItem(Conv('g'), "Общий чат", "Все пользователи Noyr", Long.MAX_VALUE, 0)) + l.sortedByDescending { it.ts })
        .sortedByDescending { it.c.key in vm.pins }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatsScreen(vm: AppVm) {
    var peopleOpen by remember { mutableStateOf(false) }
    var newGroup by remember { mutableStateOf(false) }
    var channels by remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf<ChatItem?>(null) }
    // The list refreshes while it shows.
    LaunchedEffect(vm.cur) { while (vm.cur == null) { vm.screenAct { vm.loadThreads() }; delay(5000) } }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Чаты", Modifier.weight(1f), color = TextMain, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
            Chip("Каналы", small = true) { channels = true }
            Chip("Группа", small = true) { newGroup = true }
            Chip("Люди", small = true) { peopleOpen = true }
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // Keys come from the conversation key, so rows keep their identity when the order
            // changes.
            items(chatItems(vm), key = { it.c.key }) { x ->
                val muted = x.c.key in vm.mutes
                Row(
                    Modifier.fillMaxWidth().combinedClickable(onLongClick = { menu = x }) { vm.open(x.c) }.padding(horizontal = 16.dp, vertical = 9.dp),
                    Arrangement.spacedBy(12.dp), Alignment.CenterVertically,
                ) {
                    Avatar(x.pub, x.avatar, x.title, 50.dp, x.online)
                    Column(Modifier.weight(1f)) {
                        Text((if (x.c.key in vm.pins) "📌 " else "") + x.title + (if (muted) " 🔕" else ""), color = TextMain, fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(x.last, color = Muted, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Hidden for the general chat, whose ts is Long.MAX_VALUE.
                        if (x.ts < Long.MAX_VALUE) Text(fmtTime(x.ts), color = Dim, fontSize = 12.sp)
                        // The unread badge turns grey for muted chats.
                        if (x.unread > 0) Text(x.unread.toString(), Modifier.clip(RoundedCornerShape(50)).background(if (muted) Dim else Blue)
                            .padding(horizontal = 7.dp, vertical = 2.dp), color = TextMain, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
    menu?.let { x ->
        GSheet(x.title, { menu = null }, "Закрыть") {
            // Each menu action toggles the state and closes the menu.
            GBtn(if (x.c.key in vm.pins) "Открепить" else "Закрепить", kind = 1) { vm.togglePin(x.c.key); menu = null }
            GBtn(if (x.c.key in vm.mutes) "Включить звук" else "Без звука", kind = 1) { vm.toggleMute(x.c.key); menu = null }
        }
    }
    if (newGroup) NewGroupSheet(vm) { newGroup = false }
    if (channels) ChannelsSheet(vm) { channels = false }
    // Picking a person closes the sheet and opens a DM keyed by their pub.
    if (peopleOpen) PeopleSheet(vm, { peopleOpen = false }) { peopleOpen = false; vm.open(Conv('d', it.pub)) }
}

/** Contacts and people to start a DM with, and a search by name or @handle. */
@Composable
fun PeopleSheet(vm: AppVm, onClose: () -> Unit, onPick: (Person) -> Unit) {
    var q by remember { mutableStateOf("") }
    var found by remember { mutableStateOf<List<Person>?>(null) }
    // Contacts and people load once when the sheet opens.
    LaunchedEffect(Unit) { vm.screenAct { vm.loadContacts(); vm.loadPeople() } }
    LaunchedEffect(q) {
        // Each change of q restarts the effect and cancels the pending delay, so the search runs
        // 300 ms after the last keystroke, with the query trimmed; a blank query clears the
        // results and shows the lists again.
        if (q.isBlank()) found = null else { delay(300); vm.searchPeople(q.trim()) { found = it } }
    }
    FullSheet("Люди", onClose) {
        Field(q, { q = it }, "Поиск по имени или @нику", Modifier.padding(horizontal = 14.dp))
        LazyColumn(Modifier.fillMaxSize().padding(top = 8.dp)) {
            val f = found
            // While results exist only they show, with a notice when the list is empty.
            if (f != null) {
                if (f.isEmpty()) item { GEmpty("Никого не нашли", "Проверьте имя или ник.") }
                // The "f", "c" and "p" prefixes keep keys unique when the same person is both a
                // contact and among people in one list.
                items(f, key = { "f" + it.pub }) { PersonRow(it, onPick) }
            } else {
                if (vm.contacts.isNotEmpty()) item { Text("Контакты", Modifier.padding(14.dp, 8.dp), color = Muted, fontSize = 13.sp) }
                items(vm.contacts, key = { "c" + it.pub }) { PersonRow(it, onPick) }
                item { Text("Люди", Modifier.padding(14.dp, 8.dp), color = Muted, fontSize = 13.sp) }
                items(vm.people, key = { "p" + it.pub }) { PersonRow(it, onPick) }
            }
        }
    }
}

@Composable
private fun PersonRow(p: Person, onPick: (Person) -> Unit) {
    // The whole row picks the person.
    Row(Modifier.fillMaxWidth().clickable { onPick(p) }.padding(horizontal = 14.dp, vertical = 8.dp), Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
        Avatar(p.pub, p.avatar, p.name, 42.dp, p.online)
        Column(Modifier.weight(1f)) {
            Text(p.name, color = TextMain, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            if (p.handle.isNotBlank()) Text("@" + p.handle, color = Muted, fontSize = 13.sp)
        }
    }
}

/** Someone's profile over the app (vm.profile); a bot's has its own page. */
@Composable
fun ProfileSheet(vm: AppVm, p: Profile) {
    // Keyed on pub, so the gift sheet starts closed when another profile is shown.
    var give by remember(p.pub) { mutableStateOf(false) }
    FullSheet(if (p.bot) "Бот" else "Профиль", vm::closeProfile) {
        // Bots get their own body, and the person layout below is skipped.
        if (p.bot) { BotProfileBody(vm, p); return@FullSheet }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp), Arrangement.spacedBy(12.dp), Alignment.CenterHorizontally) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The backdrop fills the box behind the avatar.
                WornBackdrop(p.worn, Modifier.matchParentSize())
                Avatar(p.pub, p.avatar, p.nick, 110.dp, p.online)
            }
            NameRow(p.nick, p.fx, p.role, p.worn, 24.sp)
            ProfileIds(vm, p, p.pub == vm.myPub)
            if (p.vac.isNotBlank()) Text(p.vac, color = Warn, fontSize = 14.sp)
            if (p.about.isNotBlank()) Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Card).padding(14.dp)) {
                Text("О себе", color = Muted, fontSize = 12.sp)
                Text(p.about, color = TextMain, fontSize = 16.sp)
            }
            Text("Подарки", Modifier.fillMaxWidth(), color = Muted, fontSize = 13.sp)
            // The viewer's own pub is passed as null here; a tap on the tiles opens this profile.
            GiftTiles(vm, "/api/mod/gifts?pub=" + enc(p.pub), p.pub.takeIf { it != vm.myPub }, false) { vm.openProfile(p.pub) }
            if (p.pub != vm.myPub) GBtn("Подарить подарок", kind = 1) { give = true }
            // The profile closes first, then the DM with this person opens.
            if (p.pub != vm.myPub) GBtn("Написать") { val pub = p.pub; vm.closeProfile(); vm.open(Conv('d', pub)) }
        }
    }
    // The gift sheet is drawn after FullSheet, above the profile.
    if (give) GiftSendSheet(vm, p.pub, null) { give = false }
}
