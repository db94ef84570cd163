/*
 * Builds a group's details from JSON: members are mapped field by field into GrpMember, bots are
 * delegated to Person.from, and the group's own fields are read last.
 */
package wtf.gde.messenger

import org.json.JSONObject

/** Сведения о группе: участники и боты. */
data class GrpInfo(
    val id: String,
    val name: String,
    val owner: Boolean,
    val members: List<GrpMember>,
    val bots: List<Person> = emptyList()
) {
    companion object {
        fun from(o: JSONObject?): GrpInfo? {
            if (o == null) return null
            val mm = o.optJSONArray("members")
            val members = mutableListOf<GrpMember>()
            if (mm != null) for (i in 0 until mm.length()) {
                // Entries that are not JSON objects are skipped, so the list may be shorter than
                // the array.
                val m = mm.optJSONObject(i) ?: continue
                val pub = m.s("pub")
                // если имени нет, берём ник
                val name = m.s("name").ifBlank { m.s("nick") }
                members += GrpMember(
                    pub,
                    name,
                    m.b("owner"),
                    m.s("avatar")
                )
            }
            val bots = o.optJSONArray("bots")
            val bl = mutableListOf<Person>()
            if (bots != null) for (i in 0 until bots.length()) {
                val b = bots.optJSONObject(i) ?: continue
                bl += Person.from(b)
            }
            return GrpInfo(
                id = o.s("id"),
                name = o.s("name"),
                owner = o.b("is_owner"),
                members = members,
                bots = bl
            )
        }
    }
}
