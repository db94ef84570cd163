package wtf.gde.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import wtf.gde.messenger.KbBtn
import wtf.gde.messenger.Msg

// Переход к сообщению, на которое дан ответ.
private fun replyJump(onReplyJump: (Int) -> Unit, m: Msg) {
    onReplyJump(m.rep.id)
}

// Кнопка клавиатуры: при наличии ссылки открывает её, иначе передаёт нажатие в onKb.
private fun keyboardClick(b: KbBtn, uri: UriHandler, onKb: (Msg, Int, Int) -> Unit, m: Msg, ri: Int, ci: Int) {
    if (b.u.isNotBlank()) {
        // Exceptions from openUri are swallowed, so a link that cannot open makes the tap do
        // nothing and never falls back to onKb.
        try { uri.openUri(b.u) } catch (_: Exception) {}
    } else onKb(m, ri, ci)
}

// Строка метаданных сообщения: пометка о правке, время и галочки прочтения в личке.
@Composable
private fun Meta(m: Msg, isDm: Boolean, peerRead: Int, mine: Boolean, modifier: Modifier) {
    // Own bubbles use white at alpha 0xB3, about 70% opacity.
    val c = if (mine) Color(0xB3FFFFFF) else muted
    Row(modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        if (m.edited) { Text("изм.", fontSize = 11.sp, color = c); Spacer(Modifier.width(4.dp)) }
        Text(fmtClock(m.ts), fontSize = 11.sp, color = c)
        if (isDm && mine) {
            Spacer(Modifier.width(3.dp))
            // A message counts as read when its id is at most peerRead. With peerRead 120, message
            // 118 shows "tick" and 121 shows "tick1".
            val s = if (m.id <= peerRead) "tick" else "tick1"
            Ico(s, 14.dp, if (m.id <= peerRead) Color.White else c)
        }
    }
}
