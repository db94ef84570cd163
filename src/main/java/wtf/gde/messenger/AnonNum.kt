/*
 * Holds one number record and builds it from a JSON object, returning null for a null object and
 * falling back to "common" for a blank tier and 0.0 for a missing pct.
 */
package wtf.gde.messenger

import org.json.JSONObject

data class AnonNum(
    val num: String,
    val fmt: String,
    val tier: String,
    val kind: String,
    val pct: Double,
    val ts: Long = 0,
    val price: Int = 0
) {
    companion object {
        fun from(o: org.json.JSONObject?): AnonNum? {
            if (o == null) return null
            // A blank num rejects the whole object, so callers never receive a record without a
            // number.
            val num = o.s("num"); if (num.isBlank()) return null
            return AnonNum(
                num   = num,
                fmt   = o.s("fmt"),
                tier  = o.s("tier").ifBlank { "common" },
                kind  = o.s("kind"),
                pct   = o.optDouble("pct", 0.0),
                ts    = o.l("ts"),
                price = o.i("price")
            )
        }
    }
}
