package wtf.gde.messenger.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import wtf.gde.messenger.AppVm

/**
 * Holds the list, text and seven states so each incoming JSON object runs onChannelJson with the
 * same captured values.
 */
class ChannelJsonHandler(
    val items: List<*>,
    val vm: AppVm,
    val text: String,
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val state4: MutableState<*>,
    val state5: MutableState<*>,
    val state6: MutableState<*>,
    val state7: MutableState<*>
) : (JSONObject) -> Any? {
    override fun invoke(json: JSONObject): Any? {
        return onChannelJson(items, vm, text, state1, state2, state3, state4, state5, state6, state7, json)
    }
}
