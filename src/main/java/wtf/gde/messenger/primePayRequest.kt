/*
 * Uploads JPEG bytes to the pay endpoint with the given query string appended.
 */
package wtf.gde.messenger

import org.json.JSONObject

suspend fun primePayRequest(query: String, jpeg: ByteArray): JSONObject =
    Net.upload("/api/mod/prime/pay?$query", jpeg)
