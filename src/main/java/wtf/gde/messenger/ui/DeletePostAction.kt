package wtf.gde.messenger.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Sets [post] as the post to delete. */
class DeletePostAction(
    private val post: JSONObject,
    private val delPost: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        // This only records the post. Nothing is deleted by this call itself.
        delPost.value = post
    }
}
