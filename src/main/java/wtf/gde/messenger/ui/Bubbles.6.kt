package wtf.gde.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import wtf.gde.messenger.Msg

// Draws a tappable card with the site, title and description of a message's
// link, and opens the link when tapped. Nothing is shown for a message
// without a link.
@Composable
private fun LinkCard(m: Msg) {
    val l = m.link ?: return
    // The handler and the link are the keys for the click action below, so a new lambda is built
    // only when either changes.
    val uri = LocalUriHandler.current
    // Failures to open the link are ignored.
    val onClick = remember(uri, l) { { try { uri.openUri(l.url) } catch (e: Exception) {} } }
    // Clipping before the background rounds the tint, and clickable sits before the inner padding
    // so the padded area is tappable too.
    Column(
        Modifier.padding(top = 6.dp).clip(RoundedCornerShape(10.dp))
            .background(Color(0x26000000))
            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // Each blank field is skipped on its own, so a link whose fields are all blank still shows
        // as an empty tappable box.
        if (l.site.isNotBlank()) Text(l.site, color = sky, fontSize = 12.sp)
        if (l.title.isNotBlank())
            Text(l.title, color = textMain, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis, maxLines = 2)
        if (l.desc.isNotBlank())
            Text(l.desc, color = muted, fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 3)
    }
}
