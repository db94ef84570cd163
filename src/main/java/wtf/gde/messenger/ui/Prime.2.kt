package wtf.gde.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Same value as the dark end of the banner gradient, so the star on the silver badge uses the
 * banner's own ink colour.
 */
private val PrimeInk = Color(0xFF0E0F12)

// Banner row with a gradient background, a star icon, title and subtitle text, and a chevron.
@Composable
fun PrimeBanner(on: Boolean, onClick: () -> Unit) = Row(
    Modifier.fillMaxWidth().padding(horizontal = 14.dp).clip(RoundedCornerShape(20.dp))
        .background(Brush.linearGradient(listOf(Color(0xFF2B2D35), Color(0xFF0E0F12))))
        .border(0.5.dp, Color(0x29FFFFFF), RoundedCornerShape(20.dp)).clickable(onClick = onClick).padding(14.dp),
    verticalAlignment = Alignment.CenterVertically) {
    Box(Modifier.size(42.dp).clip(CircleShape).background(getPrimeSilverBrush()), Alignment.Center) { Ico("star", 22.dp, PrimeInk) }
    Spacer(Modifier.width(13.dp))
    // weight(1f) gives the text whatever width is left after the badge and spacer, which keeps the
    // chevron pinned to the right edge.
    Column(Modifier.weight(1f)) {
        Text("Noyr Prime", color = textMain, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // Shows the active-subscription line when on is true, otherwise the price and perks pitch.
        Text(if (on) "Подписка активна" else "199 ₽ в месяц: звезда у ника, свой стиль, скидки", color = Color(0xFF9AA0AC), fontSize = 13.sp)
    }
    Ico("chv", 16.dp, muted)
}
