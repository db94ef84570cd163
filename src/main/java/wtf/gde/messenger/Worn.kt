package wtf.gde.messenger

import org.json.JSONObject

data class Worn(val gid: String, val name: String, val raw: JSONObject) {
    companion object {
        // only objects carrying a "u" entry count as worn items
        fun from(o: JSONObject?) = o?.takeIf { it.o("u") != null }?.let {
            // A null object also yields null; raw keeps the whole source object.
            Worn(o.s("gid"), o.s("name"), o)
        }
    }
}
