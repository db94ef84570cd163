package wtf.gde.messenger

import java.net.URLEncoder

import org.json.JSONObject

/**
 * Encoding pub keeps a '/' in it from splitting the path.
 */
private suspend fun profileRequest(pub: String): JSONObject =
    Net.get("/api/mod/profile/" + URLEncoder.encode(pub, "UTF-8"))
