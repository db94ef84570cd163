/*
 * Completes an email link in the sheet: after a pause it stores the response's email, resets
 * stage, code and code state, shows a toast and then reloads the item list.
 */
package wtf.gde.messenger.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.s

internal class FinishEmailLink(
    private val d: JSONObject,
    private val vm: AppVm,
    private val email: MutableState<String>,
    private val stage: MutableState<Int>,
    private val code: MutableState<String>,
    private val st: MutableState<CodeSt>,
    private val items: MutableState<List<Triple<String, String, Boolean>>>,
    private val loaded: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // The sheet keeps its current state for 600 ms before any field changes.
        kotlinx.coroutines.delay(600)
        setSheetEmail(email, s(d, "email"))
        setSheetStage(stage, 0); setSheetCode(code, "")
        setSheetState(st, CodeSt.Idle); vm.toast("Почта привязана")
        reloadSheet(vm, email, items, loaded)
    }
}
