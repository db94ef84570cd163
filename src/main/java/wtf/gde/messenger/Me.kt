/*
 * Turns a profile JSON object into an immutable Me record through from, which normalizes a few
 * fields and keeps the whole source object in raw so that keys without their own field, such as
 * lvl, can still be read.
 */
package wtf.gde.messenger

import org.json.JSONObject

data class Me(
    val pub: String,
    val name: String,
    val nick: String,
    val handle: String,
    val avatar: String,
    val about: String,
    val admin: Boolean,
    val shift: Boolean,
    val balance: Long,
    val cur: String,
    val fx: Fx?,
    val role: Role?,
    val worn: Worn?,
    val since: Long,
    val rating: Int,
    val anon: AnonNum?,
    val hnft: Boolean,
    val raw: JSONObject,
    val lite: Boolean = false,
) {
    /** Отображаемое имя: ник, иначе имя, иначе «Я». */
    val display: String get() = if (nick.isBlank()) name.ifBlank { "Я" } else nick

    /**
     * Read from raw on each access, giving 0 when lvl is absent or cannot be read as an int.
     */
    val lvl: Int get() = raw.optInt("lvl", 0)

    companion object {
        // Shift is true for a nonzero number or for true, so both {"shift":1} and {"shift":true}
        // give true; a blank cur becomes ШК.
        fun from(o: JSONObject): Me = Me(
            pub = o.s("pub"),
            name = o.s("name"),
            nick = o.s("nick"),
            handle = o.s("handle"),
            avatar = o.s("avatar"),
            about = o.s("about"),
            admin = o.b("admin"),
            shift = o.optInt("shift", 0) != 0 || o.optBoolean("shift", false),
            balance = o.l("balance"),
            cur = o.s("cur").ifBlank { "ШК" },
            fx = Fx.from(o.o("fx")),
            role = Role.from(o.o("role")),
            worn = Worn.from(o.o("worn")),
            since = o.l("since"),
            rating = o.i("rating"),
            anon = AnonNum.from(o.o("anon")),
            hnft = o.b("hnft"),
            raw = o,
            lite = o.b("lite"),
        )
    }
}
