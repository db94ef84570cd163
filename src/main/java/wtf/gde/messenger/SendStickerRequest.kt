/*
 * Posts a JSON body of kind sticker with the given id to c.base.
 */
package wtf.gde.messenger

import org.json.JSONObject

suspend fun sendStickerRequest(c: Conv, id: String): JSONObject =
    Net.post(c.base, JSONObject().put("kind", "sticker").put("sticker", id))
