/*
 * Fetches direct and group thread lists separately, so a failed request leaves only its slot null.
 */
package wtf.gde.messenger

import org.json.JSONObject

// used by AppVm.loadThreads
internal suspend fun AppVm.fetchThreads(): Pair<JSONObject?, JSONObject?> {
    var a: JSONObject? = null
    var b: JSONObject? = null
    try {
        a = Net.get("/api/mod/dm")
    } catch (e: AuthException) {
        // Auth failures still propagate so runAct can drop the session.
        throw e
    } catch (e: Exception) {
    }
    try {
        b = Net.get("/api/mod/grp")
    } catch (e: AuthException) {
        throw e
    } catch (e: Exception) {
    }
    return a to b
}
