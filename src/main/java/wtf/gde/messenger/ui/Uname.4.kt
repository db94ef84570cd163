package wtf.gde.messenger.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import wtf.gde.messenger.AppVm

// Sell and give actions of the uname detail screen. Each one closes its dialog before posting.

private fun unameSell(s: UnameState, vm: AppVm, x: UnameItem, sell: MutableState<Boolean>, price: Int) {
    // Hidden before posting, so the dialog stays closed even if the request fails.
    sell.value = false
    s.post(vm, "/api/mod/uname/sell", JSONObject().put("name", x.name).put("price", price)) { _ ->
        vm.toast("Юзернейм на маркете за ${fmtN(price)} ${s.cur}")
    }
}

private fun unameGive(s: UnameState, vm: AppVm, x: UnameItem, give: MutableState<Boolean>, onClose: () -> Unit, pub: String) {
    give.value = false
    // Unlike sell, the callback here also calls onClose, leaving the detail screen after the give.
    s.post(vm, "/api/mod/uname/give", JSONObject().put("name", x.name).put("to", pub)) {
        vm.toast("Юзернейм передан"); onClose()
    }
}
