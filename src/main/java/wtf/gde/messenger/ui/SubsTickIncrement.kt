package wtf.gde.messenger.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Done callback of a subscriber action: bumps `tick`.
 */
class SubsTickIncrement(
    private val tick: MutableState<Int>,
) : (JSONObject) -> Unit {
    override fun invoke(it: JSONObject) {
        // The reply is ignored, and every done call bumps tick by exactly one.
        tick.value = tick.value + 1
    }
}
