/*
 * Compose-observable state for a bot list screen, filled from JSON responses fetched through
 * AppVm. Both load and act send successful responses into apply, so every refresh goes through one
 * parsing path.
 */
package wtf.gde.messenger.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.i
import wtf.gde.messenger.s

internal class BotsState {
    var items by mutableStateOf(listOf<BotItem>())
    var left by mutableStateOf(3)
    var max by mutableStateOf(3)
    var base by mutableStateOf("")
    var docs by mutableStateOf("")
    var loaded by mutableStateOf(false)
    var busy by mutableStateOf(false)

    /**
     * Replaces items wholesale, skipping non-object entries. The other fields keep their previous
     * values when a key is missing or its text is blank.
     */
    fun apply(d: JSONObject) {
        val a = d.optJSONArray("items")
        val l = mutableListOf<BotItem>()
        if (a != null) for (i in 0 until a.length()) {
            val o = a.optJSONObject(i)
            if (o != null) l.add(BotItem.from(o))
        }
        items = l
        if (d.has("left")) left = d.i("left")
        if (d.has("max")) max = d.i("max")
        if (d.s("base").isNotBlank()) base = d.s("base")
        if (d.s("docs").isNotBlank()) docs = d.s("docs")
        loaded = true
    }

    /**
     * A failed load still sets loaded, so the screen stops waiting.
     */
    fun load(vm: AppVm) { vm.call("/api/mod/bots", fail = { loaded = true }) { apply(it) } }

    fun act(vm: AppVm, path: String, body: JSONObject, ok: (JSONObject) -> Unit = {}) {
        busy = true
        // busy is cleared on both the failure and success paths, before the toast or apply runs.
        vm.call(path, body, { busy = false; vm.toast(it) }) { d -> busy = false; apply(d); ok(d) }
    }
}
