/*
 * Posts a sign-in body off the main thread and hands the JSON reply to done on success, or to fail
 * with a message.
 */
package wtf.gde.messenger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun loginPost(
    fail: (String) -> Unit,
    done: (JSONObject) -> Unit,
    path: String,
    body: JSONObject,
) {
    try {
        val d = withContext(Dispatchers.IO) { loginRequest(path, body) }
        val er = d.s("error")
        // A reply without "ok" still succeeds; {"ok":false} with no error fails with the fallback
        // text.
        if (er.isBlank() && (!d.has("ok") || d.optBoolean("ok")))
            done(d) else fail(er.ifBlank { "Не получилось" })
    } catch (e: AuthException) { fail("Код не подошёл") }
    catch (e: Exception) { fail(e.message ?: "Не получилось") }
}

/** The sign-in request itself, blocking: a 401 comes out as AuthException. */
fun loginRequest(path: String, body: JSONObject): JSONObject = Net.post(path, body)
