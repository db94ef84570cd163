package wtf.gde.messenger.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import wtf.gde.messenger.AppVm

// Buys the market lot at its sale price; on failure the list is only refreshed,
// on success the lot screen is closed as well.
private fun AnonState.buy(vm: AppVm, x: AnonItem, confirm: MutableState<Boolean>, onChanged: () -> Unit, onClose: () -> Unit) {
    // The confirmation is cleared before the request is sent, so it stays hidden whether the
    // purchase succeeds or fails.
    confirm.value = false
    post(
        vm, "/api/mod/anmarket/buy",
        JSONObject().put("num", x.num).put("price", x.sale),
        { onChanged() }
    ) {
        vm.toast("Номер " + x.fmt + " куплен")
        onChanged()
        onClose()
    }
}
