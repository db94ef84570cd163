/*
 * Holds one contact read from a JSON object, with a single factory that maps each key to its
 * field.
 */
package wtf.gde.messenger

import org.json.JSONObject

data class Person(
    val pub: String,
    val name: String,
    val online: Boolean,
    val handle: String,
    val avatar: String,
    val bot: Boolean = false,
) {
    companion object {
        fun from(o: JSONObject): Person = Person(
            pub = o.s("pub"),
            name = o.s("name").ifBlank { o.s("nick") },
            online = o.b("online"),
            handle = o.s("handle"),
            avatar = o.s("avatar"),
            bot = o.b("bot"),
        )
    }
}
