/*
 * Runs one request on the IO dispatcher, passing the reply to done and any error to fail, or to
 * toast when fail is null.
 */
package wtf.gde.messenger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun AppVm.call(
    fail: ((String) -> Unit)?,
    done: (JSONObject) -> Unit,
    body: JSONObject?,
    path: String,
) {
    try {
        val d = withContext(Dispatchers.IO) {
            // A null body sends a GET; any other body sends a POST.
            if (body == null) Net.get(path) else Net.post(path, body)
        }
        val e = d.s("error")
        // A non-blank error field stops here, so done never runs.
        if (e.isNotBlank()) {
            if (fail != null) fail(e) else toast(e)
            return
        }
        done(d)
    } catch (e: AuthException) {
        // an auth failure ends the current session
        dropSession()
    } catch (e: Exception) {
        val m = e.message ?: "Не получилось"
        if (fail != null) fail(m) else toast(m)
    }
}
