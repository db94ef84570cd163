/*
 * Immutable record of two flags, a long reg value, a country and a group count.
 */
package wtf.gde.messenger

import org.json.JSONObject

data class Intro(
    val official: Boolean,
    val blocked: Boolean,
    val reg: Long,
    val country: String,
    val groups: Int,
) {
    companion object {
        /**
         * Maps each JSON key of the same name onto its field.
         */
        fun from(o: JSONObject): Intro = Intro(
            official = o.b("official"),
            blocked = o.b("blocked"),
            reg = o.l("reg"),
            country = o.s("country"),
            groups = o.i("groups"),
        )
    }
}
