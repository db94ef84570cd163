/*
 * Click handler that passes adCabinetAct a stop request for campaign a's id. Unlike pause and
 * resume, it also supplies a message saying the remainder was returned.
 */
package wtf.gde.messenger.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.s

internal class AdCabinetStop(private val a: JSONObject, private val vm: AppVm, private val tick: MutableState<Int>) : () -> Unit {
    override fun invoke() = adCabinetAct(vm, tick, JSONObject().put("act", "stop").put("id", s(a, "id")), "Остановлено, остаток возвращён")
}
