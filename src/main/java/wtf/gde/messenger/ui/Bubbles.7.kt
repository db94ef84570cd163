package wtf.gde.messenger.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import wtf.gde.messenger.Msg

// Shared contact card: optional caption, then the card's avatar, key and info line.
@Composable
private fun CardBlock(m: Msg, mine: Boolean) {
    // A blank caption is skipped entirely, leaving the card row first.
    if (m.text.isNotBlank()) {
        androidx.compose.material3.Text(m.text, color = textMain, fontSize = 16.sp)
    }
    Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Avatar(m.cardPub, "", m.cardPub, 36.dp)
        Spacer(Modifier.width(10.dp))
        Column {
            // A blank card key shows a dash, so the bold line never renders empty.
            androidx.compose.material3.Text(
                m.cardPub.ifBlank { "—" }, color = textMain, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            )
            // On the sender's own bubble the info line uses translucent white instead of the muted
            // colour.
            androidx.compose.material3.Text(
                m.cardInfo, color = if (mine) Color(0xCCFFFFFF) else muted, fontSize = 12.sp,
            )
        }
    }
}

@Composable
fun GiftBlock(m: Msg, mine: Boolean) = GiftCards.Message(m, mine)
