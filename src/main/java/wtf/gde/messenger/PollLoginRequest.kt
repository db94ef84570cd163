package wtf.gde.messenger

import org.json.JSONObject

/**
 * Returns Net.poll's response for the nonce unchanged, without parsing it.
 */
suspend fun pollLoginRequest(nonce: String): JSONObject = Net.poll(nonce)
