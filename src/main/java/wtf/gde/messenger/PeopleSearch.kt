/*
 * Fetches people matching a text query, capped at lim results.
 */
package wtf.gde.messenger

import java.net.URLEncoder

import org.json.JSONObject

internal suspend fun peopleSearch(lim: Int, t: String): JSONObject {
    val s = URLEncoder.encode(t, "UTF-8")
    // URLEncoder encodes spaces as '+', which are rewritten as %20, so "a b" becomes "a%20b".
    return Net.get("/api/mod/dm/people?lim=$lim&q=${s.replace("+", "%20")}")
}
