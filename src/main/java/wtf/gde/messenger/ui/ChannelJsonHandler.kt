/*
 * Captures the channel screen's list, view model, text and state holders once, then forwards each
 * JSONObject it receives, together with them, to onChannelJson.
 */
package wtf.gde.messenger.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import wtf.gde.messenger.AppVm

class ChannelJsonHandler(
    val items: List<*>,
    val vm: AppVm,
    val text: String,
    val ch: MutableState<*>,
    val posts: MutableState<*>,
    val more: MutableState<*>,
    val editPost: MutableState<*>,
    val delPost: MutableState<*>,
    val cmPid: MutableState<*>,
    val repost: MutableState<*>
) : (JSONObject) -> Any? {
    override fun invoke(json: JSONObject): Any? {
        // The JSON goes last; the other arguments keep constructor order.
        return onChannelJson(items, vm, text, ch, posts, more, editPost, delPost, cmPid, repost, json)
    }
}
