package wtf.gde.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import wtf.gde.messenger.Msg

@Composable
private fun MediaBlock(msg: Msg, onImage: (String) -> Unit) {
    val a = msg.att ?: return
    // Shows the thumbnail when available and opens the full attachment on tap;
    // the box follows the image's aspect ratio, clamped to fixed bounds.
    val iw = if (a.w > 0) a.w else 4
    val ih = if (a.h > 0) a.h else 3
    var w = 240f
    // Width starts at 240, so 4:3 gives a height of 180.
    var h = ih * w / iw
    // Tall images are capped at 340 high with width rescaled; 1:2 becomes 170 by 340.
    if (h > 340f) { h = 340f; w = iw * h / ih }
    // Narrow results get at least 140 wide and 100 high.
    if (w < 140f) { w = 140f; h = maxOf(100f, ih * w / iw) }
    val rel = if (a.th) "/api/mod/att/" + a.id + "/th" else "/api/mod/att/" + a.id
    // Tapping always passes the full attachment path, prefixed with "video:" for videos, even when
    // the thumbnail is shown.
    Box(
        Modifier.size(w.dp, h.dp).clip(RoundedCornerShape(14.dp)).background(card2)
            .clickable { onImage((if (a.t == "video") "video:" else "") + "/api/mod/att/" + a.id) },
        contentAlignment = Alignment.TopStart
    ) {
        RemoteImage(rel, Modifier.size(w.dp, h.dp))
        if (a.t == "video") {
            Box(Modifier.align(Alignment.Center).size(48.dp).clip(CircleShape).background(Color(0x99000000)), contentAlignment = Alignment.Center) {
                Ico("play", 24.dp)
            }
        }
    }
}
