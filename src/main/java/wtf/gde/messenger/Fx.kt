/*
 * Value type of four strings and a flag; from returns null for null JSON, else reads each field
 * from its same-named key.
 */
package wtf.gde.messenger

import org.json.JSONObject

data class Fx(
    val c: String,
    val c2: String,
    val st: String,
    val glow: Boolean,
    val ic: String
) {
    companion object {
        fun from(o: JSONObject?): Fx? = o?.let {
            Fx(it.s("c"), it.s("c2"), it.s("st"),
                it.b("glow"), it.s("ic"))
        }
    }
}
