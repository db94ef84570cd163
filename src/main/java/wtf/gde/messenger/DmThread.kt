/*
 * Summarises one DM thread for the chats list, parsed from a server JSON object; a missing peer
 * object is parsed from an empty one.
 */
package wtf.gde.messenger

import org.json.JSONObject

data class DmThread(
    val peer: Peer,
    val ts: Long,
    val last: String,
    val kind: String,
    val unread: Int,
    val mine: Boolean,
) {
    companion object {
        fun from(o: JSONObject) = DmThread(
            Peer.from(o.o("peer") ?: JSONObject()),
            o.l("ts"),
            o.s("last"),
            o.s("kind"),
            o.i("unread"),
            o.b("mine"),
        )
    }
}
