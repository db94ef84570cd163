/*
 * Screens for groups: creating a group from picked people, and a group's member list with owner
 * controls. NewGroupSheet loads vm.people, lets the user tick people by their pub and calls
 * createGroup, whose callback gets the new id and opens that conversation. GroupInfoSheet reads
 * the group's info from vm.st(c). Every kick, add, bot and leave goes through one helper that
 * calls memberAct with the action name and a pub. Adding opens PeopleSheet as a picker over the
 * sheet.
 */
package wtf.gde.messenger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.Conv
import wtf.gde.messenger.createGroup
import wtf.gde.messenger.memberAct
import wtf.gde.messenger.groupBotPoll
import wtf.gde.messenger.screenAct

/** A new group: its name and the people in it; it opens once made. */
@Composable
fun NewGroupSheet(vm: AppVm, onClose: () -> Unit) {
    // The group name as typed, kept at 60 characters or fewer by the field handler.
    var name by remember { mutableStateOf("") }
    // The pubs of the ticked people; a tap on a row adds a pub or removes it again.
    var picked by remember { mutableStateOf(setOf<String>()) }
    // Keyed on Unit, so people load once when the sheet first shows and not on each recomposition.
    LaunchedEffect(Unit) { vm.screenAct { vm.loadPeople() } }
    FullSheet("Новая группа", onClose) {
        Column(Modifier.padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Field(name, { name = it.take(60) }, "Название группы")
            // The count adds 1 for the creator: two people ticked shows "3 участн.".
            GBtn("Создать · ${picked.size + 1} участн.") {
                // The name is trimmed before sending. Once the group exists, the callback closes
                // this sheet and then opens the new conversation by its id.
                vm.launchAct { vm.createGroup(picked, name.trim()) { id -> onClose(); vm.open(Conv('p', id)) } }
            }
        }
        LazyColumn(Modifier.fillMaxSize().padding(top = 8.dp)) {
            // Rows are keyed by pub, so vm.people must not hold the same pub twice.
            items(vm.people, key = { it.pub }) { p ->
                Row(Modifier.fillMaxWidth().clickable { picked = if (p.pub in picked) picked - p.pub else picked + p.pub }
                    .padding(horizontal = 14.dp, vertical = 8.dp), Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
                    Avatar(p.pub, p.avatar, p.name, 40.dp)
                    Text(p.name, Modifier.weight(1f), color = TextMain, fontSize = 16.sp)
                    // An empty text keeps the row layout the same whether the person is ticked or
                    // not.
                    Text(if (p.pub in picked) "✓" else "", color = Green, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/** A group's members and bots (ConvState.info); its owner adds and removes them, anyone may leave. */
@Composable
fun GroupInfoSheet(vm: AppVm, c: Conv, onClose: () -> Unit) {
    // info may be null before the group has loaded. The title then reads "Группа", the count reads
    // 0 and both lists are empty.
    val info = vm.st(c).info
    var adding by remember { mutableStateOf(false) }
    // Runs memberAct for action a, with the target pub put into the request object and then as its
    // final callback.
    fun act(a: String, pub: String, then: () -> Unit = {}) = vm.launchAct { vm.memberAct(c.id, a, { it.put("pub", pub) }) { then() } }
    FullSheet(info?.name ?: "Группа", onClose) {
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
            // The count covers members only; bots are listed below but not counted.
            item { Text("Участники · ${info?.members?.size ?: 0}", Modifier.padding(vertical = 8.dp), color = Muted, fontSize = 13.sp) }
            items(info?.members.orEmpty(), key = { it.pub }) { m ->
                Row(Modifier.fillMaxWidth().clickable { vm.openProfile(m.pub) }.padding(vertical = 8.dp), Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
                    Avatar(m.pub, m.avatar, m.name, 40.dp)
                    Text(m.name + if (m.owner) " · владелец" else "", Modifier.weight(1f), color = TextMain, fontSize = 16.sp)
                    // Only an owner sees the remove chip, and never on their own row.
                    if (info?.owner == true && m.pub != vm.myPub) Chip("Удалить", small = true, color = Red) { act("kick", m.pub) }
                }
            }
            // Bot keys get a "b" prefix so they cannot clash with member keys in the same list.
            items(info?.bots.orEmpty(), key = { "b" + it.pub }) { b ->
                Text("🤖 " + b.name, Modifier.padding(vertical = 8.dp), color = TextMain, fontSize = 16.sp)
            }
            item {
                Column(Modifier.padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Only the owner can add; leaving is offered to everyone.
                    if (info?.owner == true) GBtn("Добавить участника или бота", kind = 1) { adding = true }
                    // Leaving sends the user's own pub. Its callback closes the sheet and clears
                    // the open conversation.
                    GBtn("Покинуть группу", kind = 2) { act("leave", vm.myPub) { onClose(); vm.cur = null } }
                }
            }
        }
    }
    // The picker shows over the group sheet. Closing it or picking someone sets adding back to
    // false.
    if (adding) PeopleSheet(vm, { adding = false }) { p ->
        adding = false
        // A bot goes through the "bot" action and then groupBotPoll for this group; a person goes
        // through "add".
        if (p.bot) act("bot", p.pub) { vm.launchAct { vm.groupBotPoll(c.id) } } else act("add", p.pub)
    }
}
