/*
 * Builds a Role from the JSON fields t, label, short and verified, and a null object yields null
 * instead of a Role.
 */
package wtf.gde.messenger

import org.json.JSONObject

data class Role(val t: String, val label: String, val short: String, val verified: Boolean) {
    companion object {
        fun from(o: JSONObject?) = o?.let {
            Role(
                o.s("t"), o.s("label"),
                o.s("short"), o.b("verified")
            )
        }
    }
}
