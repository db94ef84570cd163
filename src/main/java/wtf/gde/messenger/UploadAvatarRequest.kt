package wtf.gde.messenger

import org.json.JSONObject

// ---------- avatar ----------

suspend fun uploadAvatarRequest(jpeg: ByteArray): JSONObject = Net.upload("/api/mod/avatar", jpeg)
