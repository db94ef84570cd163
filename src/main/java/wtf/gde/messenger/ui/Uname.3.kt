package wtf.gde.messenger.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import wtf.gde.messenger.AppVm

/** Read the name the user typed. */
private fun readText(text: MutableState<String>): String = text.value

/** Store a new value in the name field. */
private fun writeText(text: MutableState<String>, value: String) { text.value = value }

/** Read the hint shown for the name field. */
private fun readHint(hint: MutableState<String>): String = hint.value

/** Store a new hint for the name field. */
private fun writeHint(hint: MutableState<String>, value: String) { hint.value = value }

/** Read the name staged for claiming. */
private fun readOkName(okName: MutableState<String>): String = okName.value

/** Store the name staged for claiming. */
private fun writeOkName(okName: MutableState<String>, value: String) { okName.value = value }

/** Read whether the claim confirmation is shown. */
private fun readConfirm(confirm: MutableState<Boolean>): Boolean = confirm.value

/** Show or hide the claim confirmation. */
private fun writeConfirm(confirm: MutableState<Boolean>, value: Boolean) { confirm.value = value }

/** Read the detail line. */
private fun readDetail(detail: MutableState<String>): String = detail.value

/** Store a new detail line. */
private fun writeDetail(detail: MutableState<String>, value: String) { detail.value = value }

/** Confirm and send a claim for the pending name. */
private fun claimName(
    s: UnameState,
    vm: AppVm,
    confirm: MutableState<Boolean>,
    okName: MutableState<String>,
    text: MutableState<String>,
    hint: MutableState<String>,
    detail: MutableState<String>,
) {
    // The confirmation closes before the request is sent, so it stays closed however the response
    // turns out.
    writeConfirm(confirm, false)
    // Read once here so the toast and detail line still get the claimed name after the callback
    // below clears okName.
    val name = okName.value
    val body = JSONObject().put("name", name)
    s.post(vm, "/api/mod/uname/claim", body) {
        vm.toast("@${name} теперь NFT")
        // After this reset, the detail line is the only field that still holds the claimed name.
        writeText(text, "")
        writeHint(hint, "")
        writeOkName(okName, "")
        writeDetail(detail, name)
    }
}
