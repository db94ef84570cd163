/*
 * Posts a group member action with caller-added fields, then refreshes threads and the open group.
 */
package wtf.gde.messenger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// a member action in a group (ui/Groups.kt)
internal suspend fun AppVm.memberAct(
    id: String,
    act: String,
    extra: (JSONObject) -> Unit,
    done: () -> Unit,
) {
    val b = JSONObject().put("id", id).put("act", act)
    extra(b)
    // A non-blank error field is toasted and returns early, skipping the refresh and done.
    withContext(Dispatchers.IO) { Net.post("/api/mod/grp/member", b) }.s("error").takeIf { it.isNotBlank() }?.let { toast(it); return }
    loadThreads()
    val c = cur
    // Re-polls only when the open conversation is this same group.
    if (c != null && c.t == 'p' && c.id == id) pollConv(c, false)
    done()
}
