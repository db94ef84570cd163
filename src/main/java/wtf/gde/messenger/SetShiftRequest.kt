/*
 * Posts the shift flag as a JSON boolean to /api/mod/profile, returning the reply.
 */
package wtf.gde.messenger

import org.json.JSONObject

suspend fun setShiftRequest(on: Boolean): JSONObject =
    Net.post("/api/mod/profile", JSONObject().put("shift", on))
