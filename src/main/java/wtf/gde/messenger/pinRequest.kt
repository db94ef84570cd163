/*
 * Posts a chat id to the pin endpoint and returns the JSON reply.
 */
package wtf.gde.messenger

import org.json.JSONObject

suspend fun pinRequest(id: Int): JSONObject =
    Net.post("/api/mod/chat/pin", JSONObject().put("id", id))
