/*
 * Zero-argument action that, each time it runs, calls onOpen with channel.s("id") for the captured
 * channel.
 */
package wtf.gde.messenger.ui

import org.json.JSONObject
import wtf.gde.messenger.s

internal class ChannelOpenAction(internal val onOpen: (String) -> Unit, internal val channel: JSONObject) : () -> Unit {
    override fun invoke() {
        onOpen(channel.s("id"))
    }
}
