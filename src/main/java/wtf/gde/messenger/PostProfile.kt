/*
 * Posts the trimmed nick and about text to the profile endpoint and returns the server's JSON
 * reply.
 */
package wtf.gde.messenger

import org.json.JSONObject

internal suspend fun postProfile(nick: String, about: String): JSONObject =
    Net.post(
        "/api/mod/profile",
        JSONObject().put("nick", nick.trim()).put("about", about.trim())
    )
