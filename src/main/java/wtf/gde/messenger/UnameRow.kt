/*
 * Builds a row from the JSON fields name, tier, ts, price and sale, and a blank tier becomes
 * "common".
 */
package wtf.gde.messenger

import org.json.JSONObject

data class UnameRow(val name: String, val tier: String, val ts: Long, val price: Int, val sale: Int) {
    companion object {
        fun from(o: JSONObject) = UnameRow(
            o.s("name"), o.s("tier").ifBlank { "common" },
            o.l("ts"), o.i("price"), o.i("sale")
        )
    }
}
