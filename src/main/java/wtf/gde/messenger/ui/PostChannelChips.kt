/*
 * Builds the reaction picker inside a flow row. Each glyph in RxGlyph.channel becomes a round,
 * tappable box whose callback sets the shared pickerState to false, then calls react with the
 * post's id, that glyph and onChanged. The callback is remembered, keyed on every value it
 * captures, so it is rebuilt only when one of them changes.
 */
package wtf.gde.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.i

/**
 * Reaction picker contents of a post card: one round button per channel
 * reaction glyph; a tap closes the picker and sends that reaction.
 */
class PostChannelChips(
    private val pickerState: MutableState<Boolean>,
    private val vm: AppVm,
    private val cid: String,
    private val p: JSONObject,
    private val onChanged: () -> Unit,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        RxGlyph.channel.forEach { e ->
            val t = remember(pickerState, vm, cid, p, e, onChanged) {
                {
                    // The picker is hidden first, before react is called for the reaction.
                    pickerState.value = false
                    react(vm, cid, p.i("id"), e, onChanged)
                }
            }
            // The whole 46 dp circle on the Card2 background takes the tap, not just the glyph
            // text.
            Box(Modifier.size(46.dp).clip(CircleShape).background(Card2).clickable(onClick = t), contentAlignment = Alignment.Center) {
                Text(e, fontSize = 26.sp)
            }
        }
    }
}
