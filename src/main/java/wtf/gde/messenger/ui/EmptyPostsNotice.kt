/*
 * Shows a centered, muted notice for a channel with no posts; b(c, "can") selects "Напиши первый
 * пост" ("write the first post") over "В канале пока нет постов" ("no posts in the channel yet").
 */
package wtf.gde.messenger.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import wtf.gde.messenger.b

/**
 * Notice shown when the channel has no posts.
 */
class EmptyPostsNotice(
    private val c: JSONObject
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The top padding of 40 dp pushes the notice down from the top of the list, and
        // fillMaxWidth lets TextAlign.Center center it across the full row.
        Text(
            if (b(c,  "can")) "Напиши первый пост" else "В канале пока нет постов",
            Modifier.fillMaxWidth().padding(top = 40.dp), color = muted, fontSize = 14.sp,
            textAlign = TextAlign.Center)
    }
}
