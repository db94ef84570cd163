/*
 * Replaces whatever editPost held with this post whenever the action is invoked.
 */
package wtf.gde.messenger.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Starts editing [post]. */
class EditPostAction(
    private val post: JSONObject,
    private val editPost: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        editPost.value = post
    }
}
