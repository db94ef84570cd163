/*
 * Market helpers and screens: tier names and colours, date and link formatting, copy actions, the
 * market tab with its three shops, a price dialog and a transfer flow. MarketScreen keeps the key
 * of the open shop and draws that shop over the tab until its close callback clears the key.
 * nftMore decides what the NFT modal's "more" leads to, through setters the caller passes in.
 * PriceDialog and TransferSheet collect one value each and pass it to onConfirm, leaving the
 * request to the caller.
 */
package wtf.gde.messenger.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import wtf.gde.messenger.AnonNum
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.Person
import wtf.gde.messenger.Profile
import wtf.gde.messenger.s

/** Rarity tiers of names and numbers. */
val TIER_NAMES = mapOf("myth" to "Мифический", "legend" to "Легендарный", "epic" to "Эпический", "rare" to "Редкий", "common" to "Обычный")

/**
 * Tiers are matched by key. "common" and any unknown tier fall to Muted.
 */
fun tierColor(tier: String): Color = when (tier) {
    "myth" -> Color(0xFF7DFFB0)
    "legend" -> Orange
    "epic" -> Color(0xFFB79CFF)
    "rare" -> Sky
    else -> Muted
}

/** The frame around an anonymous number's text. */
val TierStroke = Dim
/**
 * A monospace family, kept in one place for reuse across screens.
 */
val Mono = FontFamily.Monospace

/** Seconds since 1970 → "16.12.2026". */
fun fmtDate(ts: Long): String = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(ts * 1000))

/** The public link to a profile by its username. */
fun profileLink(handle: String) = "https://chat.app.example/#@$handle"

/**
 * The username is copied with a leading "@", then a toast confirms it.
 */
fun copyHandle(ctx: Context, p: Profile, vm: AppVm) { copyText(ctx, "@" + p.handle); vm.toast("Имя скопировано") }

/**
 * The number is copied in its formatted text, then a toast confirms it.
 */
fun copyAnon(ctx: Context, a: AnonNum, vm: AppVm) { copyText(ctx, a.fmt); vm.toast("Номер скопирован") }

/** "More" in the NFT modal: one's own name or number opens its card; someone's name on sale opens the market. */
fun nftMore(me: Boolean, sel: NftSel, vm: AppVm, setSel: (NftSel?) -> Unit, setNumDetail: (Boolean) -> Unit, setDetail: (String?) -> Unit) {
    // The selection is cleared first, so the modal closes in every case, even when nothing else
    // follows.
    setSel(null)
    // For one's own item, a number opens the number card and anything else opens the detail for
    // sel.key. For someone else's, only a username with a price above 0 leads on; it closes the
    // profile and the conversation before switching to tab 1.
    if (me) { if (sel.kind == "num") setNumDetail(true) else setDetail(sel.key) }
    else if (sel.kind == "uname" && sel.sale > 0) { vm.closeProfile(); vm.cur = null; vm.setTab(1) }
}

/** The market tab: usernames and anonymous numbers, each a shop of its own. */
@Composable
fun MarketScreen(vm: AppVm) {
    // The key of the open shop: "uname", "anum" or "gift", or "" when none is open.
    var open by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 16.dp), Arrangement.spacedBy(12.dp)) {
        Text("Маркет", Modifier.padding(vertical = 12.dp), color = TextMain, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
        // Each entry is a key, a title and a description; tapping its row sets open to that key.
        for ((k, t, d) in listOf(Triple("uname", "NFT-юзернеймы", "Свободные имена, лоты и ваши имена"), Triple("anum", "Анонимные номера", "Мои номера, покупка и маркет номеров"), Triple("gift", "Подарки", "Подарки на продаже"))) {
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Card).clickable { open = k }.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(t, color = TextMain, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Text(d, color = Muted, fontSize = 14.sp)
                }
                Text("›", color = Dim, fontSize = 22.sp)
            }
        }
    }
    // The shops are drawn after the tab's column, so the open one lies over it; its close callback
    // resets the key to "".
    if (open == "uname") UnameShop(vm) { open = "" }
    if (open == "anum") AnonShop(vm) { open = "" }
    if (open == "gift") GiftMarket(vm) { open = "" }
}

/** A price for a sale: whole ШК, the listing price to begin with. */
@Composable
fun PriceDialog(vm: AppVm, initial: Int, title: String, onClose: () -> Unit, onConfirm: (Int) -> Unit) {
    // A positive initial price fills the field; zero or less leaves it empty, with the hint
    // showing.
    var v by remember { mutableStateOf(if (initial > 0) initial.toString() else "") }
    Dialog(onDismissRequest = onClose) {
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(Card).padding(18.dp), Arrangement.spacedBy(12.dp)) {
            Text("Цена для $title", color = TextMain, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // Only digits are kept, seven at most, so the largest price is 9 999 999.
            Field(v, { t -> v = t.filter { it.isDigit() }.take(7) }, "Цена, ШК")
            // "0000" parses to 0 and keeps the button disabled. Seven digits always fit in an Int,
            // so toInt cannot overflow here.
            GBtn("Выставить", enabled = (v.toIntOrNull() ?: 0) > 0) { onConfirm(v.toInt()) }
        }
    }
}

/** Whom to hand item (its "name") to: a person picked from people or a search, then confirmed. */
@Composable
fun TransferSheet(vm: AppVm, item: JSONObject, onClose: () -> Unit, onConfirm: (String) -> Unit) {
    // The picked person; while it is null, only the picker shows.
    var to by remember { mutableStateOf<Person?>(null) }
    // The picker stays underneath. Picking someone only sets to, and closing the picker calls
    // onClose.
    PeopleSheet(vm, onClose) { to = it }
    // Cancelling clears the choice and returns to the picker. Confirming clears it too and passes
    // the person's pub to onConfirm.
    to?.let { p -> ConfirmDialog("Передать ${item.s("name")} пользователю ${p.name}?", "Передать", { to = null }) { to = null; onConfirm(p.pub) } }
}
