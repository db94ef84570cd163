/*
 * Makes the same single Net.upload call as uploadRetryFirst, with no retry loop of its own.
 */
package wtf.gde.messenger

import org.json.JSONObject

suspend fun uploadRetrySecond(
    path: String,
    bytes: ByteArray,
    mime: String
): JSONObject = Net.upload(path, bytes, mime)
