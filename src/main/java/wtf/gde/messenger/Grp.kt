/*
 * Summary record of a group, built by from, which reads each field from the JSON key of the same
 * name.
 */
package wtf.gde.messenger

import org.json.JSONObject

data class Grp(
    val id: String,
    val name: String,
    val count: Int,
    val last: String,
    val kind: String,
    val ts: Long,
    val unread: Int
) {
    companion object {
        fun from(o: JSONObject): Grp = Grp(
            o.s("id"), o.s("name"), o.i("count"),
            o.s("last"), o.s("kind"), o.l("ts"), o.i("unread")
        )
    }
}
