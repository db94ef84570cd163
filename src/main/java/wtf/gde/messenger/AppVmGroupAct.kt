/*
 * Posts the given body to the group action path and returns the reply.
 */
package wtf.gde.messenger

import org.json.JSONObject

suspend fun groupAct(body: JSONObject?): JSONObject =
    Net.post("/api/mod/grpact", body!!)
