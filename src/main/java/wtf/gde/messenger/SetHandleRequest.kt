/*
 * Posts the requested handle to /api/mod/handle and returns the server's JSON reply.
 */
package wtf.gde.messenger

import org.json.JSONObject

suspend fun setHandleRequest(h: String): JSONObject =
    Net.post("/api/mod/handle", JSONObject().put("handle", h))
