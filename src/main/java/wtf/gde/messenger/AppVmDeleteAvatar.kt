/*
 * Posts an empty body to the avatar delete path and returns the reply.
 */
package wtf.gde.messenger

import org.json.JSONObject

suspend fun deleteAvatar(): JSONObject =
    Net.post("/api/mod/avatar/del", JSONObject())
