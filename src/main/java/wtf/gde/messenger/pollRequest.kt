/*
 * Fetches messages after s.seq, or after 0 until the state is loaded.
 */
package wtf.gde.messenger

import org.json.JSONObject

suspend fun pollRequest(c: Conv, s: ConvState): JSONObject =
    Net.get(c.base + "?after=" + (if (s.loaded) s.seq else 0))
