/*
 * Holds observable state for a screen of owned names, names for sale and a balance, filled from
 * server JSON. load and post both route responses into apply, which replaces info, items, lots and
 * balance together; the price, fee and transfer getters read the last info and fall back to fixed
 * defaults until one arrives.
 */
package wtf.gde.messenger.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.b
import wtf.gde.messenger.i
import wtf.gde.messenger.l
import wtf.gde.messenger.list
import wtf.gde.messenger.s
import kotlin.math.max

class UnameState {
    var info by mutableStateOf<JSONObject?>(null)
    var items by mutableStateOf<List<UnameItem>>(emptyList())
    /** Other accounts' names on sale. */
    var lots by mutableStateOf<List<UnameItem>>(emptyList())
    var balance by mutableStateOf(0L)
    var busy by mutableStateOf(false)

    val price get() = info?.let { it.i("price").takeIf { v -> v > 0 } } ?: 250
    val cur get() = info?.let { it.s("cur")?.takeIf { s -> s.isNotBlank() } } ?: "ШК"
    val feeK get() = info?.optDouble("fee", 0.05) ?: 0.05
    val xferK get() = info?.optDouble("xfer_k", 0.10) ?: 0.10
    val xferMin get() = info?.let { it.i("xfer_min").takeIf { v -> v > 0 } } ?: 25
    val handle get() = info?.let { it.s("handle") } ?: ""
    val handleNft get() = info?.let { it.b("handle_nft") } ?: false

    /**
     * Case-insensitive lookup; the first match wins if names repeat, and the result is null when
     * the name is absent.
     */
    fun item(name: String): UnameItem? = items.firstOrNull { it.name.equals(name, true) }

    /**
     * The rate is first rounded to a whole percent, then applied with half-up integer rounding and
     * a floor of 1: feeK 0.05 and p 250 give (5*250+50)/100 = 13, and p 0 still gives 1.
     */
    fun marketFee(p: Int): Int = max(1, (Math.round(feeK * 100).toInt() * p + 50) / 100)

    /**
     * A proportional fee with xferMin as its floor: price 100 at 0.10 gives 10, raised to 25,
     * while price 1000 gives 100.
     */
    fun xferFee(x: UnameItem): Int = max(xferMin, Math.round(x.price * xferK).toInt())

    fun apply(d: JSONObject) {
        info = d
        val arr = d.optJSONArray("items")
        val list = ArrayList<UnameItem>()
        // Entries that are not objects are skipped rather than failing the whole list.
        if (arr != null) for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { j -> list.add(UnameItem.from(j)) }
        items = list
        lots = d.list("lots").map(UnameItem::from)
        balance = d.l("balance")
    }

    fun load(vm: AppVm) {
        vm.call("/api/mod/uname", done = { apply(it) })
    }

    /**
     * Запрос к серверу; пока он идёт, повторные вызовы игнорируются.
     * При ошибке — тост и onFail, при успехе — применение ответа, обновление профиля и ok.
     */
    fun post(vm: AppVm, path: String, body: JSONObject, onFail: () -> Unit = {}, ok: (JSONObject) -> Unit = {}) {
        if (busy) return
        busy = true
        // busy is cleared first in both callbacks, so onFail or ok may start a new post; apply
        // runs before reloadMe and ok, so ok sees the updated state.
        vm.call(path, body,
            fail = { m -> busy = false; vm.toast(m); onFail() },
            done = { d -> busy = false; apply(d); vm.reloadMe(); ok(d) })
    }
}
