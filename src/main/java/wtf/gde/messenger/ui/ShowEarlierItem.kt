/*
 * Draws a full-width rounded "Показать ранее" ("show earlier") button. On click it asks vm.call
 * for posts before the first one shown, appends the batch in front of the posts state, and
 * refreshes the more flag from the same response. Both states are owned by the caller, so their
 * new values reach the rest of the screen.
 */
package wtf.gde.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.b
import wtf.gde.messenger.i

/**
 * Item loading posts older than the current top to show right above them.
 */
class ShowEarlierItem(
    private val vm: AppVm,
    private val base: String,
    private val posts: MutableState<List<JSONObject>>,
    private val more: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Box(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(card)
                .clickable {
                    // With no posts shown, first falls back to 0. With a first post whose "id"
                    // gives 120, the request becomes "$base?before=120".
                    val first = posts.value.firstOrNull()?.let { i(it, "id") } ?: 0
                    vm.call("$base?before=$first") { d ->
                        val arr = d.optJSONArray("posts")
                        // A response without a "posts" array leaves out empty, so posts stays as
                        // it was.
                        val out = ArrayList<JSONObject>()
                        if (arr != null) {
                            for (k in 0 until arr.length()) {
                                // Entries that are not JSON objects give null here and are
                                // skipped.
                                val o = arr.optJSONObject(k)
                                if (o != null) out.add(o)
                            }
                        }
                        // Older posts go in front of the ones already shown.
                        posts.value = out + posts.value
                        // more is overwritten on every response, so a missing "more" field
                        // replaces the earlier value with whatever b returns for it.
                        more.value = b(d, "more")
                    }
                }.padding(12.dp),
            contentAlignment = Alignment.Center) {
            Text("Показать ранее", color = blue, fontWeight = FontWeight.SemiBold)
        }
    }
}
