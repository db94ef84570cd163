/*
 * Click handler that passes adCabinetAct a pause request for campaign a's id, taken through s,
 * together with vm and tick.
 */
package wtf.gde.messenger.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.s

internal class AdCabinetPause(private val a: JSONObject, private val vm: AppVm, private val tick: MutableState<Int>) : () -> Unit {
    override fun invoke() = adCabinetAct(vm, tick, JSONObject().put("act", "pause").put("id", s(a, "id")))
}
