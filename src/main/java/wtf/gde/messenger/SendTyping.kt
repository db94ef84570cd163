package wtf.gde.messenger

import org.json.JSONObject

// Typing notification is best-effort; any failure is ignored.
suspend fun sendTyping(c: Conv) {
    try {
        // pub is filled only for 'd' and id only for 'p'; otherwise both are empty.
        Net.post(
            "/api/mod/typing",
            JSONObject()
                .put("t", c.t.toString())
                .put("pub", if (c.t == 'd') c.id else "")
                .put("id", if (c.t == 'p') c.id else "")
        )
    } catch (_: Exception) {
    }
}
