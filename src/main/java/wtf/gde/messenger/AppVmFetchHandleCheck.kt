/*
 * Runs the handle-check request on the IO dispatcher and returns the parsed JSON reply.
 */
package wtf.gde.messenger

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// used by AppVm.checkHandle
internal suspend fun AppVm.fetchHandleCheck(h: String): JSONObject =
    withContext(Dispatchers.IO) {
        // Encoding stops characters like & or # in a handle from breaking the query string.
        Net.get("/api/mod/handle/check?h=" + URLEncoder.encode(h, "UTF-8"))
    }
