/*
 * Draws a chat message about a gift event as a centered Compose card, built entirely from the
 * message's raw JSON. The "ev" field chooses the event kind, and the "gift" object supplies the
 * name and id, plus an optional "u" object that marks a unique gift. The card shows an optional
 * badge, the gift art, a title worded by event and by who sent it, an optional note, a subline and
 * a link-style label.
 */
package wtf.gde.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import wtf.gde.messenger.Msg
import wtf.gde.messenger.b
import wtf.gde.messenger.i
import wtf.gde.messenger.o
import wtf.gde.messenger.s

object GiftCards {
    @Composable
    fun Message(m: Msg, mine: Boolean) {
        // A missing or blank "ev" counts as "send", so plain gifts fall into the default title and
        // the "send" sublines.
        val ev = m.raw.optString("ev").ifBlank { "send" }
        // A missing "gift" object is replaced by an empty one, so the reads below never run on
        // null.
        val g = m.raw.optJSONObject("gift") ?: JSONObject()
        val u = g.o("u")
        val name = g.s("name")
        // If u has n = 7, no becomes " №7", which only the upgrade, transfer and sold titles
        // append.
        val no = if (u != null) " №${u.i("n")}" else ""
        val gid = g.s("gid")
        val note = m.raw.optString("note")
        Column(Modifier.widthIn(min = 190.dp, max = 260.dp).padding(vertical = 4.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
            if (ev == "new") {
                Text("НОВИНКА", Modifier.clip(RoundedCornerShape(50)).background(blue).padding(horizontal = 9.dp, vertical = 3.dp), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.height(6.dp))
            }
            // Unique gifts use GiftUnique at 150dp. Others sit in a 110dp box tinted with the
            // gift's color at 18% alpha, with art at 100dp for "new" and 86dp otherwise.
            if (u != null) GiftUnique(g, 150.dp, true) else Box(Modifier.size(110.dp).clip(RoundedCornerShape(26.dp)).background(GiftStore.color(gid).copy(alpha = .18f)), contentAlignment = Alignment.Center) { GiftArt(gid, if (ev == "new") 100.dp else 86.dp) }
            Spacer(Modifier.height(6.dp))
            // Any ev outside the four listed cases, including the default "send", gets the gift
            // wording. The mine flag picks the first-person phrasing.
            val title = when (ev) {
                "new" -> "Новый лимитный подарок «$name»"
                "upgrade" -> if (mine) "Ты улучшил подарок «$name»$no" else "Подарок улучшен «$name»$no"
                "transfer" -> if (mine) "Ты передал подарок «$name»$no" else "Тебе передали подарок «$name»$no"
                "sold" -> if (mine) "Ты купил подарок «$name»$no" else "Купили твой подарок «$name»$no"
                else -> if (mine) "Ты подарил «$name»" else "Тебе подарили «$name»"
            }
            Text(title, color = textMain, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            if (note.isNotBlank()) Text(note, color = if (mine) Color(0xCCFFFFFF) else muted, fontSize = 13.sp, textAlign = TextAlign.Center)
            var sub = ""
            if (ev == "new") sub = "Тираж ${g.i("limit")}" + if (g.i("price") > 0) " · ${g.i("price")} ШК" else ""
            else if (ev == "send" && g.b("prepaid")) sub = "Можно улучшить бесплатно"
            else if (ev == "send" && g.b("limited")) sub = "Лимитный подарок"
            if (sub.isNotBlank()) Text(sub, color = warn, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            // The label is plain text, with no click handling attached here.
            Text(if (ev == "new") "Открыть в магазине" else "Смотреть в профиле", Modifier.padding(top = 3.dp), color = sky, fontSize = 12.sp)
        }
    }
}
