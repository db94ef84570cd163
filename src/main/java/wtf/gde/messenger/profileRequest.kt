/*
 * Gets a profile by pub, URL-encoding it as UTF-8 so slashes in it cannot add path segments.
 */
package wtf.gde.messenger

import java.net.URLEncoder
import org.json.JSONObject

suspend fun profileRequest(pub: String): JSONObject =
    Net.get("/api/mod/profile/" + URLEncoder.encode(pub, "UTF-8"))
