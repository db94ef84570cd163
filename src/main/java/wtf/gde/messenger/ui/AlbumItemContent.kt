/*
 * Renders the top entry of an album page's lazy list with Compose, reading every shown value from
 * the single album passed to the constructor. The list and album states are never read here; the
 * two play buttons only forward them to albumPageGo. The second button row appears only for albums
 * flagged mine. Its buttons either hand the album to onEdit or set the shared confirm flag to
 * true.
 */
package wtf.gde.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max

// Header item of the album page: cover, title, stats and the action buttons.
internal class AlbumItemContent(
    private val album: MAlbum,
    private val items: MutableState<List<MTrack>>,
    private val albumState: MutableState<MAlbum>,
    private val onEdit: (MAlbum) -> Unit,
    private val confirm: MutableState<Boolean>,
) {
  @Composable
  fun invoke(it: LazyItemScope) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
      // shadow comes before clip so the shadow is drawn outside the clipped corners; both use the
      // same 22dp rounded shape.
      MCover(album.cvt, album.cv, Modifier.size(200.dp).shadow(16.dp,
          RoundedCornerShape(22.dp)).clip(RoundedCornerShape(22.dp)))
      Spacer(Modifier.height(8.dp))
      Text(text = album.title, color = Color.White, fontSize = 34.sp,
          fontWeight = FontWeight.Black, letterSpacing = (-1).sp, lineHeight = 36.sp, maxLines = 3)
      Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight without fill lets the artist text take only the width it needs, so a long name is
        // cut to one line while the badge keeps its 15dp.
        Text(text = album.artist, modifier = Modifier.weight(1f, fill = false), color = sky,
            fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        if (album.off) {
          Spacer(Modifier.width(5.dp))
          VerifiedBadge(15.dp)
        }
      }
      // Minutes use integer division floored at 1: a dur of 45 gives 0 and shows 1, and 200 gives
      // 3.
      Text(text = "${album.n} ${mPlural(album.n, "трек", "трека", "треков")} · ${max(1, album.dur / 60)} мин · ${mCount(album.plays)} ${mPlural(album.plays, "прослушивание", "прослушивания", "прослушиваний")}",
          color = muted, fontSize = 13.5.sp)
      Row(modifier = Modifier.padding(top = 10.dp),
          horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top)
          {
        // The two play buttons differ only in the last flag.
        MBigBtn("Слушать", MI.play) { albumPageGo(items, albumState, false) }
        MBigBtn("Вперемешку", null, false) { albumPageGo(items, albumState, true) }
      }
      if (album.mine) {
        Row(modifier = Modifier.padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top)
            {
          MBigBtn("Изменить", null, false) { onEdit(album) }
          // Deleting only sets confirm to true, and nothing in this class resets it.
          MBigBtn("Удалить альбом", null, false) { confirm.value = true }
        }
      }
    }
  }
}
