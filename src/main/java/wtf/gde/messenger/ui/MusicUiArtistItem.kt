/*
 * Lays out the top of an artist page as one lazy list item: a heading row with the group name and
 * an optional badge, a muted stats line, then two large buttons. Everything shown comes from gg,
 * fixed at construction. The items and g state holders are never read here; they are only passed
 * on to mArtistPageGo when a button is tapped.
 */
package wtf.gde.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Header item of the artist page: name with badge, stats line and the play / shuffle buttons.
internal class MusicUiArtistItem(
    private val gg: MGroup,
    private val items: MutableState<List<MTrack>>,
    private val g: MutableState<MGroup>,
) {
    /**
     * Reads no state of its own, so its output depends only on gg and the helpers it calls.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        val group = gg
        Column(verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A weight with fill set to false lets the name shrink to the width left in the
                // row without forcing it wider. A long name then wraps, up to three lines, and
                // still leaves room for the badge after it.
                Text(text = group.name,
                    color = Color.White,
                    fontSize = 38.sp,
                    fontWeight = FontWeight.Companion.Black,
                    letterSpacing =
                        (-1.2).sp,
                    lineHeight = 40.sp,
                    maxLines = 3,
                    modifier = Modifier.Companion.weight(1.0f, false))
                // The spacer and badge appear only when off is true; otherwise the name stands
                // alone in the row.
                if (group.off) {
                    Spacer(modifier = Modifier.Companion.width(8.dp))
                    VerifiedBadge(22.dp)
                }
            }
            // Builds one line of three count and noun pairs joined by a separator. mPlural picks
            // one of the three given word forms from the number. Plays and likes go through mCount
            // first, while the track count is shown as a raw number.
            Text(text = "${group.n} " + mPlural(group.n,
                    "\u0442\u0440\u0435\u043a",
                    "\u0442\u0440\u0435\u043a\u0430",
                    "\u0442\u0440\u0435\u043a\u043e\u0432") + " \u00b7 " + mCount(group.plays) + " " + mPlural(group.plays,
                    "\u043f\u0440\u043e\u0441\u043b\u0443\u0448\u0438\u0432\u0430\u043d\u0438\u0435",
                    "\u043f\u0440\u043e\u0441\u043b\u0443\u0448\u0438\u0432\u0430\u043d\u0438\u044f",
                    "\u043f\u0440\u043e\u0441\u043b\u0443\u0448\u0438\u0432\u0430\u043d\u0438\u0439") + " \u00b7 " + mCount(group.likes) + " " + mPlural(group.likes,
                    "\u043b\u0430\u0439\u043a",
                    "\u043b\u0430\u0439\u043a\u0430",
                    "\u043b\u0430\u0439\u043a\u043e\u0432"),
                color = muted,
                fontSize = 13.5.sp)
            Row(modifier = Modifier.Companion.padding(vertical =
                10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Companion.Top) {
                // Both buttons call mArtistPageGo with the same items and g; only the last flag
                // differs, false here and true for the second button.
                MBigBtn("\u0421\u043b\u0443\u0448\u0430\u0442\u044c",
                    MI.play) { mArtistPageGo(items, g, false) }
                // Unlike the first button, this one passes null for the icon plus an extra false
                // argument.
                MBigBtn("\u0412\u043f\u0435\u0440\u0435\u043c\u0435\u0448\u043a\u0443", null, false) { mArtistPageGo(items, g, true) }
            }
        }
    }
}
