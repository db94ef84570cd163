/*
 * Holds one conversation's observable state; merge folds server message objects into it, keeping
 * messages sorted by id.
 */
package wtf.gde.messenger

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

class ConvState {
    var msgs by mutableStateOf<List<Msg>>(emptyList())
    var seq = 0
    var loaded = false
    var peer by mutableStateOf<Peer?>(null)
    var info by mutableStateOf<GrpInfo?>(null)
    var peerRead by mutableStateOf(0)
    var typing by mutableStateOf<List<String>>(emptyList())
    var pin by mutableStateOf<Reply?>(null)
    var intro by mutableStateOf<Intro?>(null)
    var scrollTick by mutableStateOf(0)
    /**
     * Outgoing messages shown locally with negative ids before the server answers.
     */
    var pend by mutableStateOf<List<Msg>>(emptyList())

    fun merge(items: List<JSONObject>): Boolean {
        var changed = false
        val byId = LinkedHashMap<Int, Msg>()
        msgs.forEach { byId[it.id] = it }
        for (o in items) {
            if (o.s("kind") == "deleted") {
                // A deletion names its target in ref, or in its own id when ref is 0; ref 0 with
                // id 5 removes message 5.
                val id = o.i(if (o.i("ref") == 0) "id" else "ref")
                if (byId.remove(id) != null) changed = true
                continue
            }
            val m = Msg.from(o)
            val old = byId[m.id]
            // A stored message is replaced only when its JSON text differs, so a repeated poll
            // reports no change.
            if (old == null || old.raw.toString() != o.toString()) {
                byId[m.id] = m
                changed = true
            }
        }
        // The list is reassigned only on a change and keeps the 600 highest ids.
        if (changed) msgs = byId.values.sortedBy { it.id }.takeLast(600)
        return changed
    }
}
