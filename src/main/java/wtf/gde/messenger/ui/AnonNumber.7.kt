package wtf.gde.messenger.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import wtf.gde.messenger.AppVm

// Sell dialog callback: hides the dialog and lists the number on the market at the given price.
private fun sellAnon(s: AnonState, vm: AppVm, x: AnonItem, sell: MutableState<Boolean>, price: Int) {
    // The dialog is hidden before the request is sent, not after it returns.
    sell.value = false
    val obj = JSONObject().put("num", x.num).put("price", price)
    s.post(vm, "/api/mod/anum/sell", obj) {
        vm.toast("Номер на маркете за " + fmtN(price) + " " + s.cur)
    }
}

// Give dialog callback: hides the dialog, hands the number over to the given public key and closes the detail view.
private fun giveAnon(
    s: AnonState,
    vm: AppVm,
    x: AnonItem,
    give: MutableState<Boolean>,
    onClose: () -> Unit,
    pub: String,
) {
    give.value = false
    val obj = JSONObject().put("num", x.num).put("to", pub)
    s.post(vm, "/api/mod/anum/give", obj) {
        vm.toast("Номер передан")
        // Closing happens inside the post callback, so the detail view stays open until the give
        // request answers.
        onClose()
    }
}
