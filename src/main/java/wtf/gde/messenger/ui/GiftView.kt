/*
 * Shows owned gifts as tiles, a single gift's page with its actions, a sheet for giving a
 * catalogue gift, and the market. Each screen loads JSON through vm.call and sends each action as
 * a JSON body to its own endpoint. Every successful page action ends in giftDetailDone, which
 * triggers onChanged and closes the page. GiftTiles turns that callback into a tick that reloads
 * its list. GiftView keeps one flag per dialog; the menu and child content set these flags, and
 * the dialogs are drawn after the page's Dialog while their flag is true.
 */
package wtf.gde.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.json.JSONObject
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.b
import wtf.gde.messenger.i
import wtf.gde.messenger.list
import wtf.gde.messenger.o
import wtf.gde.messenger.s

/** After a gift action: says so, reloads the account (balance, worn gift) and the list it came from, and closes. */
fun giftDetailDone(vm: AppVm, onChanged: () -> Unit, onClose: () -> Unit, msg: String) {
    // Runs in this order: toast, account reload, the caller's onChanged (GiftTiles reloads here),
    // then close.
    vm.toast(msg); vm.reloadMe(); onChanged(); onClose()
}

/** An action of the gift page: its icon over its label. */
@Composable
fun RowScope.GvAct(icon: String, label: String, onClick: () -> Unit) {
    // weight(1f) gives every action in the row an equal share of the width.
    Column(Modifier.weight(1f).clip(RoundedCornerShape(14.dp)).background(Color(0x33000000)).clickable(onClick = onClick).padding(vertical = 10.dp),
        Arrangement.spacedBy(4.dp), Alignment.CenterHorizontally) {
        GvIco(icon, 22.dp)
        Text(label, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
    }
}

@Composable
fun GvIco(name: String, size: Dp) = Ico(name, size, Color.White)

/** The owner's menu on the gift page: wear or take off, take off the market, give the same gift. */
class MoreMenuContent(
    private val vm: AppVm, private val id: Int, private val g: MutableState<JSONObject>, private val onChanged: () -> Unit,
    private val onClose: () -> Unit, private val sale: Int, private val canGive: Boolean, private val onGiveAgain: (String) -> Unit,
    private val menu: MutableState<Boolean>, private val confirmState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The first item's label follows the current "worn" value, so one item both wears and
        // takes off.
        val worn = g.value.b("worn")
        DropdownMenuItem({ Text(if (worn) "Снять" else "Носить", color = TextMain) }, { menu.value = false; giftWear(vm, g, id, onChanged, onClose) })
        // Taking a gift off the market only opens GiftView's confirmation. The actual call happens
        // after the user confirms.
        if (sale > 0) DropdownMenuItem({ Text("Снять с продажи", color = TextMain) }, { menu.value = false; confirmState.value = true })
        // Every item closes the menu before acting. Giving again passes the gift's catalogue id to
        // GiftView, which opens the send sheet.
        if (canGive) DropdownMenuItem({ Text("Подарить такой же", color = TextMain) }, { menu.value = false; onGiveAgain(g.value.s("gid")) })
    }
}

/** One of a gift's traits under the art: its value over what it is. */
@Composable
fun giftTrait(title: String, width: Dp, subtitle: String, modifier: Modifier) {
    // The width is fixed so traits line up, and the title is cut to one line.
    Column(modifier.width(width).clip(RoundedCornerShape(12.dp)).background(Card).padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, color = TextMain, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Text(subtitle, color = Muted, fontSize = 12.sp)
    }
}

/** A gift tile: the art (with its model's filter) on the gift's colour, its name and a label (number, price, a tick). */
@Composable
fun giftTile(gid: String, name: String, filter: String, label: String, size: Dp, modifier: Modifier) {
    // The column is 12 dp wider than the art box, leaving the name a little extra room.
    Column(modifier.width(size + 12.dp), Arrangement.spacedBy(3.dp), Alignment.CenterHorizontally) {
        // The art takes 80% of the box. For example, a 72 dp tile draws 57.6 dp of art on the
        // gift's colour at 18% opacity.
        Box(Modifier.size(size).clip(RoundedCornerShape(18.dp)).background(GiftStore.color(gid).copy(alpha = .18f)), Alignment.Center) { GiftArt(gid, size * 0.8f, filter) }
        Text(name, color = TextMain, fontSize = 13.sp, maxLines = 1)
        // A blank label draws nothing, so unselected catalogue tiles show no tick.
        if (label.isNotBlank()) Text(label, color = Warn, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Owned gifts shown as tiles (a profile's, the market's lots); a tile opens the gift's page. */
@Composable
fun GiftTiles(vm: AppVm, path: String, giveTo: String?, price: Boolean, onChanged: () -> Unit = {}) {
    var items by remember { mutableStateOf(listOf<JSONObject>()) }
    var tick by remember { mutableStateOf(0) }
    var open by remember { mutableStateOf(0) }
    // Keyed on path and tick, so a change of path or a bumped tick fetches the list again.
    LaunchedEffect(path, tick) { vm.call(path) { items = it.list("items") } }
    FlowRow(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // A missing model filter falls back to "none". In price mode the label is the sale price,
        // for example "1 234 ШК". Otherwise it is "№" followed by the unique number.
        for (g in items) giftTile(g.s("gid"), g.s("name"), g.o("u")?.o("model")?.s("f") ?: "none",
            if (price) "${fmtN(g.i("sale"))} ШК" else "№" + g.o("u")?.i("n"), 72.dp, Modifier.clickable { open = g.i("id") })
    }
    // open = 0 means no page is open, and only positive ids open one. A change bumps tick so the
    // tiles reload.
    if (open > 0) GiftView(vm, open, giveTo, { tick++; onChanged() }) { open = 0 }
}

/** A gift to someone: a catalogue gift, a note; with no one given, the person is picked first. */
@Composable
fun GiftSendSheet(vm: AppVm, to: String?, gid: String?, onClose: () -> Unit) {
    var who by remember { mutableStateOf(to) }
    var pick by remember { mutableStateOf(gid) }
    var note by remember { mutableStateOf("") }
    // With no recipient, the people picker is shown first. Picking sets who, and the next
    // composition shows the gift sheet.
    if (who == null) { PeopleSheet(vm, onClose) { who = it.pub }; return }
    FullSheet("Подарок", onClose) {
        Column(Modifier.padding(horizontal = 14.dp), Arrangement.spacedBy(12.dp)) {
            FlowRow(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Tiles follow GiftStore.order, and keys missing from defs are skipped. The picked
                // one is marked with a tick.
                for (k in GiftStore.order) GiftStore.defs[k]?.let { d -> giftTile(k, d.name, "none", if (k == pick) "✓" else "", 72.dp, Modifier.clickable { pick = k }) }
            }
            // The note is cut to 120 characters while typing and trimmed when sent.
            Field(note, { note = it.take(120) }, "Подпись")
            // The button stays disabled until a gift is picked. On success it toasts, reloads the
            // account and closes.
            GBtn("Подарить", enabled = pick != null) {
                vm.call("/api/mod/gift/send", JSONObject().put("to", who).put("gid", pick).put("note", note.trim())) { vm.toast("Подарок отправлен"); vm.reloadMe(); onClose() }
            }
        }
    }
}

/** The gifts on sale, cheapest first. */
@Composable
fun GiftMarket(vm: AppVm, onClose: () -> Unit) = FullSheet("Подарки", onClose) {
    // Market tiles show prices and have no preset recipient for giving again.
    Column(Modifier.padding(horizontal = 14.dp).verticalScroll(rememberScrollState())) { GiftTiles(vm, "/api/mod/gmarket", null, true) }
}

/**
 * A gift's page: the art on its backdrop with the owner's actions (transfer, wear, sell, price, take off the
 * market) or another's (buy, give the same), its traits, and the sheets those actions open.
 */
@Composable
fun GiftView(vm: AppVm, id: Int, giveTo: String?, onChanged: () -> Unit, onClose: () -> Unit) {
    // The gift and the 3D flag are keyed on id, so another id starts empty. The dialog flags are
    // not keyed.
    val g = remember(id) { mutableStateOf(JSONObject()) }
    val ok3d = remember(id) { mutableStateOf(true) }
    val menu = remember { mutableStateOf(false) }
    val sell = remember { mutableStateOf(false) }
    val xfer = remember { mutableStateOf(false) }
    val buy = remember { mutableStateOf(false) }
    val unlist = remember { mutableStateOf(false) }
    var give by remember { mutableStateOf<String?>(null) }
    // If loading fails, the error is toasted and the page is closed.
    LaunchedEffect(id) { vm.call("/api/mod/gift?id=$id", fail = { vm.toast(it); onClose() }) { g.value = it } }
    val x = g.value
    val u = x.o("u") ?: JSONObject()
    val own = x.b("own")
    val sale = x.i("sale")
    // Giving the same gift is offered only when its gid exists in the catalogue.
    val canGive = GiftStore.defs.containsKey(x.s("gid"))
    val onGive: (String) -> Unit = { give = it }
    Dialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(Void).navigationBarsPadding().verticalScroll(rememberScrollState()), Arrangement.spacedBy(12.dp)) {
            // Until the gift has loaded, the object is empty, so only the background is drawn.
            if (x.length() == 0) return@Column
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                GiftDetailBoxContent(u.o("bd"), u.o("sym"), { TopBarContent(onClose, own, menu, vm, id, g, onChanged, sale, canGive, onGive, unlist)(this) },
                    x.o("from"), sale, own, x.s("gid"), u.o("model")?.s("f") ?: "none", ok3d, u, g, vm, id, onChanged, onClose, canGive, onGive, sell, xfer, buy)
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), Arrangement.spacedBy(8.dp)) {
                giftTrait(u.o("model")?.s("name").orEmpty(), 104.dp, "Модель", Modifier)
                giftTrait(u.o("bd")?.s("name").orEmpty(), 104.dp, "Фон", Modifier)
                // Tapping the owner opens their profile by its pub field. Nothing happens when
                // there is no owner.
                giftTrait(x.o("owner")?.s("nick").orEmpty(), 104.dp, "Владелец", Modifier.clickable { x.o("owner")?.let { vm.openProfile(it.s("pub")) } })
            }
        }
        LocalToast.current()
    }
    // The price dialog starts from the current sale price. Its flag is cleared before the request
    // is sent.
    if (sell.value) PriceDialog(vm, sale, "«${x.s("name")}»", { sell.value = false }) { p ->
        sell.value = false
        vm.call("/api/mod/gmarket/list", JSONObject().put("id", id).put("price", p)) { giftDetailDone(vm, onChanged, onClose, "Подарок выставлен за ${fmtN(p)} ШК") }
    }
    if (xfer.value) TransferSheet(vm, x, { xfer.value = false }) { to ->
        xfer.value = false
        vm.call("/api/mod/gift/transfer", JSONObject().put("id", id).put("to", to)) { giftDetailDone(vm, onChanged, onClose, "Подарок передан") }
    }
    // The confirmation quotes the current price, formatted with spaces, for example 1500 as "1
    // 500".
    if (buy.value) ConfirmDialog("Купить «${x.s("name")}» за ${fmtN(sale)} ШК?", "Купить", { buy.value = false }) {
        buy.value = false
        vm.call("/api/mod/gmarket/buy", JSONObject().put("id", id)) { giftDetailDone(vm, onChanged, onClose, "Подарок куплен") }
    }
    if (unlist.value) ConfirmDialog("Снять подарок с продажи?", "Снять", { unlist.value = false }) {
        unlist.value = false
        vm.call("/api/mod/gmarket/unlist", JSONObject().put("id", id)) { giftDetailDone(vm, onChanged, onClose, "Снято с продажи") }
    }
    // giveTo can be null, and then the send sheet asks for a person first.
    give?.let { k -> GiftSendSheet(vm, giveTo, k) { give = null } }
}
