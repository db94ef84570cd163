package wtf.gde.messenger

import org.json.JSONObject

// ---------- network ----------

suspend fun startLoginRequest(via: String): JSONObject = Net.start(via)
