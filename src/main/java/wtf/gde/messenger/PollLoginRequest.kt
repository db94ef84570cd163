/*
 * Runs Net.poll(nonce) on the IO dispatcher and returns its JSON.
 */
package wtf.gde.messenger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun pollLoginRequest(nonce: String): JSONObject = withContext(Dispatchers.IO) { Net.poll(nonce) }
