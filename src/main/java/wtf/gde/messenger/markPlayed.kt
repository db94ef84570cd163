/*
 * Reports message mid as played for the conversation, off the main thread, ignoring any failure.
 */
package wtf.gde.messenger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun markPlayed(c: Conv, mid: Int) {
    try {
        withContext(Dispatchers.IO) {
            // For conversation type 'g' the id is sent empty.
            Net.post("/api/mod/played", JSONObject()
                .put("t", c.t.toString())
                .put("id", if (c.t == 'g') "" else c.id).put("mid", mid))
        }
    } catch (_: Exception) {}
}
