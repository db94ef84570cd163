/*
 * Renders a header block for a lazy list item from two observed states: a nullable statistics JSON
 * object and a display name. Reading both states inside the composable makes Compose recompose the
 * block whenever either state is replaced, and while the stats are null every figure is computed
 * from 0.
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
import org.json.JSONObject
import wtf.gde.messenger.i

// Artist dashboard header: title, artist name with badge and the statistics row.
internal class MListPageItemContent(
    private val stats: MutableState<JSONObject?>,
    private val name: MutableState<String>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Read the state once so all four figures come from the same object; a null value makes
        // each lookup fall back to 0.
        val s = stats.value
        Column(
            Modifier.padding(bottom = 6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text("Кабинет артиста", color = muted, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // An empty name falls back to the placeholder. Weight with fill = false lets a
                // long name wrap to at most two lines without pushing the badge out of the row,
                // while a short name keeps only its own width.
                Text(
                    name.value.ifEmpty { "Артист" },
                    color = Color.White,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = (-1).sp,
                    lineHeight = 36.sp,
                    maxLines = 2,
                    modifier = Modifier.weight(1f, fill = false)
                )
                Spacer(Modifier.width(8.dp))
                VerifiedBadge(22.dp)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The four cells have equal weight. Tracks and fans are shown as plain integers,
                // while plays and likes go through mCount.
                MStat((s?.i("tracks") ?: 0).toString(), "треков", Modifier.weight(1f))
                MStat(mCount(s?.i("plays") ?: 0), "прослуш.", Modifier.weight(1f))
                MStat(mCount(s?.i("likes") ?: 0), "лайков", Modifier.weight(1f))
                MStat((s?.i("fans") ?: 0).toString(), "слушателей", Modifier.weight(1f))
            }
        }
    }
}
