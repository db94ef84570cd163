package wtf.gde.messenger.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.o
import wtf.gde.messenger.s

// helpers behind the anonymous-number shop
private fun anonShopRevealValue(reveal: MutableState<String?>): String? {
    return reveal.value
}

private fun setAnonShopReveal(reveal: MutableState<String?>, value: String?) {
    reveal.value = value
}

private fun anonShopDetailValue(detail: MutableState<String?>): String? {
    return detail.value
}

private fun setAnonShopDetail(detail: MutableState<String?>, value: String?) {
    detail.value = value
}

private fun anonShopMarketValue(market: MutableState<Boolean>): Boolean {
    return market.value
}

private fun setAnonShopMarket(market: MutableState<Boolean>, value: Boolean) {
    market.value = value
}

private fun anonShopBuyValue(buy: MutableState<JSONObject?>): JSONObject? {
    return buy.value
}

private fun setAnonShopBuy(buy: MutableState<JSONObject?>, value: JSONObject?) {
    buy.value = value
}

// Buy a market number and reveal the number the server hands back.
private fun buyAnonNumber(
    state: AnonState,
    vm: AppVm,
    item: JSONObject,
    buy: MutableState<JSONObject?>,
    reveal: MutableState<String?>,
) {
    // The pending purchase is cleared before the request is sent, so it is dropped whether or not
    // the purchase succeeds.
    setAnonShopBuy(buy, null)
    // Only the "num" field of the chosen item goes into the request body.
    val body = JSONObject().put("num", item.s("num"))
    state.post(vm, "/api/mod/anum/buy", body) { d ->
        val revealed = d.o("item")
        // The reveal changes only when the reply holds an "item" with a "num". Any other reply
        // leaves the previous reveal in place.
        if (revealed != null) {
            val num = revealed.s("num")
            if (num != null) {
                setAnonShopReveal(reveal, num)
            }
        }
    }
}

// Close the buy market and reload the state.
private fun closeMarketAndLoad(
    state: AnonState,
    vm: AppVm,
    market: MutableState<Boolean>,
) {
    // The market closes before the reload starts.
    setAnonShopMarket(market, false)
    state.load(vm)
}
