package wtf.gde.messenger.ui

import org.json.JSONObject
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.s

/**
 * Opens the profile of the user in a subscribers row.
 */
class SubsOpenProfile(
    private val vm: AppVm,
    private val x: JSONObject,
) : () -> Unit {
    override fun invoke() {
        // Uses the pub string of the row's JSON at click time.
        vm.openProfile(x.s("pub"))
    }
}
