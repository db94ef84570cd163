/*
 * Posts a del act with the given id to the conversation's act path.
 */
package wtf.gde.messenger

import org.json.JSONObject

suspend fun delete(c: Conv, id: Int): JSONObject =
    Net.post(c.act, JSONObject().put("act", "del").put("id", id))
