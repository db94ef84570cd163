/*
 * Makes a single Net.upload of bytes with their mime type to path and returns the JSON reply.
 */
package wtf.gde.messenger

import org.json.JSONObject

suspend fun uploadRetryFirst(
    path: String,
    bytes: ByteArray,
    mime: String
): JSONObject = Net.upload(path, bytes, mime)
