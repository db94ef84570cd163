/*
 * Builds a Peer from a server JSON object, and uses "nick" as the name when "name" is blank.
 */
package wtf.gde.messenger

import org.json.JSONObject

data class Peer(val pub: String, val name: String, val avatar: String, val online: Boolean, val fx: Fx?, val role: Role?, val worn: Worn?, val handle: String, val bot: Boolean = false, val seen: Long = 0, val seenf: String = "", val vac: String = "") {
    companion object {
        /**
         * The optional fx, role, worn and vac parts are passed through their own parsers.
         */
        fun from(o: JSONObject) = Peer(
            o.s("pub"),
            o.s("name").ifBlank { o.s("nick") },
            o.s("avatar"),
            o.b("online"), Fx.from(o.o("fx")),
            Role.from(o.o("role")),
            Worn.from(o.o("worn")),
            o.s("handle"),
            o.b("bot"),
            o.l("seen"),
            o.s("seenf"),
            vacText(o.o("vac"))
        )
    }
}
