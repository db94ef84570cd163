package wtf.gde.messenger.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Accessors for the state that ShkBuyScreen keeps: the loaded data, the chosen pack,
// and the busy and sent flags.

private fun shkBuyData(data: MutableState<JSONObject>): JSONObject = data.value

/**
 * Compose notices only a new assignment here; changes made inside the current JSONObject do not
 * trigger recomposition.
 */
private fun setShkBuyData(data: MutableState<JSONObject>, value: JSONObject) {
    data.value = value
}

private fun shkBuyPack(pack: MutableState<String>): String = pack.value

private fun setShkBuyPack(pack: MutableState<String>, value: String) {
    pack.value = value
}

private fun shkBuyBusy(busy: MutableState<Boolean>): Boolean = busy.value

/**
 * Each write schedules recomposition of any composable that read this flag.
 */
private fun setShkBuyBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun shkBuySent(sent: MutableState<Boolean>): Boolean = sent.value

private fun setShkBuySent(sent: MutableState<Boolean>, value: Boolean) {
    sent.value = value
}
