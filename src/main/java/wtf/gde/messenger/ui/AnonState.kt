/*
 * Holds Compose state for the anonymous-number screen. load and post pass server replies to apply,
 * which replaces info, items and balance together, and the getters derive settings from info with
 * fallback defaults; busy stops post from overlapping itself.
 */
package wtf.gde.messenger.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.i
import wtf.gde.messenger.l
import wtf.gde.messenger.s

/**
 * Анонимный номер: состояние экрана. Ответы сервера применяются через apply;
 * параллельным нажатиям — busy-защита.
 */
class AnonState {
    var info by mutableStateOf<JSONObject?>(null)
    var items by mutableStateOf<List<AnonItem>>(emptyList())
    var balance by mutableStateOf(0L)
    var busy by mutableStateOf(false)

    /**
     * Zero, negative or missing values fall back to the default, as in every takeIf getter below.
     */
    val price: Int get() = info?.i("price")?.takeIf { it > 0 } ?: 250
    val cur: String get() = info?.s("cur")?.takeIf { it.isNotBlank() } ?: "ШК"
    val feeK: Double get() = info?.optDouble("fee", 0.05) ?: 0.05
    val minPrice: Int get() = info?.i("min")?.takeIf { it > 0 } ?: 5
    val maxPrice: Int get() = info?.i("max")?.takeIf { it > 0 } ?: 1_000_000
    val xferK: Double get() = info?.optDouble("xfer_k", 0.10) ?: 0.10
    val xferMin: Int get() = info?.i("xfer_min")?.takeIf { it > 0 } ?: 25

    /** Шансы выпадения по редкостям, по возрастанию pct. */
    val odds: List<JSONObject> get() {
        val a = info?.optJSONArray("odds") ?: return emptyList()
        // Non-object entries are dropped; a missing pct counts as 0.0 and sorts first.
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }.sortedBy { it.optDouble("pct", 0.0) }
    }

    /** Открытые предложения обмена. */
    val offers: List<JSONObject> get() {
        val a = info?.optJSONArray("offers") ?: return emptyList()
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
    }

    /** Префиксы через запятую. */
    val prefixes: String get() {
        val a = info?.optJSONArray("prefixes") ?: return ""
        return (0 until a.length()).joinToString(", ") { a.optString(it) }
    }

    val active: AnonItem? get() = items.firstOrNull { it.active }
    fun item(num: String): AnonItem? = items.firstOrNull { it.num == num }

    /** Маркет берёт fee% с цены, округляя; минимум 1. */
    fun marketFee(p: Int): Int = Math.max(1, (Math.round(feeK * 100).toInt() * p + 50) / 100)
    /**
     * With xferK 0.10, price 1000 gives 100 and price 100 gives 10, raised to xferMin 25.
     */
    fun xferFee(x: AnonItem): Int = Math.max(xferMin, Math.round(x.price * xferK).toInt())

    fun apply(d: JSONObject) {
        info = d
        val a = d.optJSONArray("items")
        // A reply without an items array empties the list.
        items = if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { AnonItem.from(it) }
        balance = d.l("balance")
    }

    fun load(vm: AppVm) {
        vm.call("/api/mod/anum") { apply(it) }
    }

    fun post(vm: AppVm, path: String, body: JSONObject, onFail: () -> Unit = {}, ok: (JSONObject) -> Unit = {}) {
        // A call made while one is pending is dropped without running onFail.
        if (busy) return
        busy = true
        // busy clears on both paths before any callback; on success the reply is applied before
        // reloadMe and ok.
        vm.call(path, body, { m -> busy = false; vm.toast(m); onFail() }) { d ->
            busy = false; apply(d); vm.reloadMe(); ok(d)
        }
    }
}
