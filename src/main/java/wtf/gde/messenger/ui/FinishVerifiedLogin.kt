/*
 * Waits 750 ms, then hands the response's token to the view model to finish login.
 */
package wtf.gde.messenger.ui

import org.json.JSONObject
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.s

internal class FinishVerifiedLogin(
    private val vm: AppVm,
    private val d: JSONObject
) {
    suspend operator fun invoke() {
        kotlinx.coroutines.delay(750)
        vm.finishLogin(s(d, "token"))
    }
}
