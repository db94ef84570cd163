/*
 * Parses a user profile from a JSON object into an immutable Profile. Plain fields are read by
 * key, and each nested object goes to the from factory of its own type. Two arrays are walked into
 * lists, and the channel object is kept as raw JSON.
 */
package wtf.gde.messenger

import org.json.JSONObject

data class Profile(
    val pub: String,
    val nick: String,
    val handle: String,
    val avatar: String,
    val about: String,
    val online: Boolean,
    val shift: Long,
    val fx: Fx?,
    val role: Role?,
    val worn: Worn?,
    val rating: Int,
    val ratingTeam: Boolean,
    val city: String,
    val since: Long,
    val anon: AnonNum?,
    val hnft: Boolean,
    val unames: List<UnameRow>,
    val bot: Boolean = false,
    val owner: String = "",
    val cmds: List<Pair<String, String>> = emptyList(),
    val channel: JSONObject? = null,
    val lvl: Int = 0,
    val vac: String = "",
) {
    companion object {
        /**
         * Reads every key first, then passes all values by name. The city field takes its value
         * from the city_name key.
         */
        fun from(o: JSONObject): Profile {
            val pub = o.s("pub")
            val nick = o.s("nick")
            val handle = o.s("handle")
            val avatar = o.s("avatar")
            val about = o.s("about")
            val online = o.b("online")
            val shift = o.l("shift")
            val fx = Fx.from(o.o("fx"))
            val role = Role.from(o.o("role"))
            val worn = Worn.from(o.o("worn"))
            val rating = o.i("rating")
            val ratingTeam = o.b("rating_team")
            val cityName = o.s("city_name")
            val since = o.l("since")
            val anon = AnonNum.from(o.o("anon"))
            val hnft = o.b("hnft")
            // A missing unames array gives an empty list. Entries that are not objects are
            // skipped, so an array of three items with one number yields two rows.
            val unames = o.optJSONArray("unames")?.let { arr ->
                buildList {
                    for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { add(UnameRow.from(it)) }
                }
            } ?: emptyList()

            val bot = o.b("bot")
            val owner = o.s("owner")
            // Each command object becomes a pair of its c and d values, in array order. For
            // example, {"c":"/start","d":"Begin"} becomes ("/start", "Begin"). Non-object entries
            // are skipped.
            val cmds = o.optJSONArray("cmds")?.let { arr ->
                buildList {
                    for (i in 0 until arr.length()) {
                        arr.optJSONObject(i)?.let { add(it.s("c") to it.s("d")) }
                    }
                }
            } ?: emptyList()

            // Unlike direct construction, which can fall back on defaults, from always supplies
            // bot, owner, cmds, channel, lvl and vac.
            return Profile(
                pub = pub, nick = nick, handle = handle, avatar = avatar, about = about,
                online = online, shift = shift, fx = fx, role = role, worn = worn,
                rating = rating, ratingTeam = ratingTeam, city = cityName,
                since = since, anon = anon, hnft = hnft, unames = unames,
                bot = bot, owner = owner, cmds = cmds,
                channel = o.o("channel"), lvl = o.i("lvl"),
                vac = vacText(o.o("vac")),
            )
        }
    }
}
