/*
 * Sends reaction r for message id to the conversation's act endpoint.
 */
package wtf.gde.messenger

import org.json.JSONObject

internal suspend fun reactRequest(c: Conv, id: Int, r: String): JSONObject =
    Net.post(c.act, JSONObject().put("act", "react").put("id", id).put("r", r))
