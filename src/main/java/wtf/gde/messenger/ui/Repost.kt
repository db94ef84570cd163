/*
 * Builds the repost sheet for a channel post, plus small shared helpers for cover gradients,
 * verified pills and list rows. RepostSheet fetches the user's channels once per channel id,
 * merges threads and people into one peer list without duplicates, and filters channels and peers
 * by the search text. Every row gets the same busy state, and sends go through repostSheetGo,
 * which sets busy before the request so only one repost runs at a time, and clears it only on
 * failure.
 */
package wtf.gde.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.net.URLEncoder

import org.json.JSONObject

import wtf.gde.messenger.AppVm
import wtf.gde.messenger.b
import wtf.gde.messenger.i
import wtf.gde.messenger.s

/**
 * URLEncoder does form encoding, so spaces become "+" while a literal "+" becomes "%2B"; swapping
 * "+" for "%20" makes the result fit a URL path, e.g. "a b+c" gives "a+b%2Bc" and then
 * "a%20b%2Bc".
 */
private fun rpEnc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

/**
 * Returns null for a null object, a missing "cov" array, fewer than two entries or any entry that
 * fails to parse; entries past the second are ignored.
 */
fun covColors(c: JSONObject?): List<Color>? {
    val a = c?.optJSONArray("cov") ?: return null
    if (a.length() < 2) return null
    return try {
        listOf(
            Color(android.graphics.Color.parseColor(a.getString(0))),
            Color(android.graphics.Color.parseColor(a.getString(1))),
        )
    } catch (_: Exception) { null }
}

/**
 * Falls back to the empty Modifier so callers can chain it unconditionally; both colors are drawn
 * at 88% alpha.
 */
fun covBg(c: JSONObject?): Modifier {
    val cov = covColors(c) ?: return Modifier
    return Modifier.background(Brush.linearGradient(cov.map { it.copy(alpha = 0.88f) }))
}

@Composable
fun VerPill(text: String) {
    // RoundedCornerShape(50) is a percentage, so the corners are fully rounded into a pill.
    Row(
        Modifier.clip(RoundedCornerShape(50)).background(blue.copy(alpha = 0.16f))
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        VerifiedBadge(16.dp)
        Spacer(Modifier.width(8.dp)); Text(text, color = sky, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun RpRow(title: String, sub: String, avatar: @Composable () -> Unit, enabled: Boolean, onClick: () -> Unit) {
    // With enabled false the row ignores taps; weight(1f) gives the text column the remaining
    // width so long titles ellipsize instead of pushing the avatar.
    Row(
        Modifier.fillMaxWidth().clickable(enabled, onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        avatar()
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = textMain, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (sub.isNotBlank()) Text(sub, color = muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

// Шторка «Репост»: пункт истории, доступные каналы и контакты с поиском.
@Composable
fun RepostSheet(vm: AppVm, ch: JSONObject, p: JSONObject, onClose: () -> Unit) {
    val cid = ch.s("id")
    val mine = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val q = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Keyed on cid so it reloads only when the source channel changes; the fail handler does
    // nothing, so on error the list stays empty. The channel being reposted from is dropped from
    // the results.
    LaunchedEffect(cid) { vm.call("/api/mod/ch", fail = {}) { d ->
        val a = d.optJSONArray("items"); val l = mutableListOf<JSONObject>()
        if (a != null) for (i in 0 until a.length()) a.optJSONObject(i)?.let { l += it }
        mine.value = l.filter { it.b("can") && it.s("id") != cid }
    } }

    // The name match uses the query as typed, but the handle match strips a leading "@", so "@bob"
    // finds handle "bob".
    val ql = q.value.trim().lowercase()
    // чаты + люди без ботов и пустых pub, без повторов по pub, отфильтрованные по запросу
    val peers = (vm.threads.map { RpPeer(it.peer.pub, it.peer.name, it.peer.avatar, it.peer.online, it.peer.handle, it.peer.bot) } +
        vm.people.map { RpPeer(it.pub, it.name, it.avatar, it.online, it.handle, it.bot) })
        .filter { !it.bot && it.pub.isNotBlank() }.distinctBy { it.pub }
        .filter { ql.isEmpty() || it.name.lowercase().contains(ql) || it.handle.lowercase().contains(ql.removePrefix("@")) }

    FullSheet("Репост", onClose) {
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.padding(horizontal = 14.dp, vertical = 6.dp)) { Field(q.value, { q.value = it }, "Поиск") }
            LazyColumn(Modifier.fillMaxSize()) {
                // The "story", "c" and "p" key prefixes keep channel ids and peer pubs from
                // colliding in the LazyColumn.
                item(key = "story") { RepostStory(vm, cid, p, onClose, busy) }
                items(mine.value.filter { ql.isEmpty() || it.s("name").lowercase().contains(ql) }, key = { "c" + it.s("id") }) { RepostMine(it, vm, cid, p, onClose, busy) }
                items(peers, key = { "p" + it.pub }) { peer -> RepostPeer(peer, vm, cid, p, onClose, busy) }
            }
        }
    }
}

// отправка репоста; пока запрос идёт, повторные вызовы игнорируются
internal fun repostSheetGo(vm: AppVm, cid: String, p: JSONObject, busy: MutableState<Boolean>, onClose: () -> Unit, body: JSONObject) {
    // On success busy stays true and the sheet closes.
    if (busy.value) return
    busy.value = true
    // put modifies the caller's body in place, adding "pid" before it is sent.
    vm.call("/api/mod/ch/${rpEnc(cid)}/repost", body.put("pid", p.i("id")), fail = { vm.toast(it); busy.value = false }) {
        vm.toast("Репост отправлен"); onClose()
    }
}
