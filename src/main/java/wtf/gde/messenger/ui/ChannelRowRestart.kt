package wtf.gde.messenger.ui

import androidx.compose.runtime.Composer
import org.json.JSONObject
import wtf.gde.messenger.AppVm

class ChannelRowRestart(
    val vm: AppVm,
    val json1: JSONObject,
    val json2: JSONObject,
    val flag1: Boolean,
    val flag2: Boolean,
    val action1: () -> Any?,
    val action2: () -> Any?,
    val flag3: Boolean,
    val action3: () -> Any?,
    val action4: () -> Any?,
    val json3: JSONObject,
    val callback: (Any?) -> Any?,
    val changed: Int,
    val changed1: Int,
    val defaults: Int
) : (Composer, Int) -> Any? {
    override fun invoke(composer: Composer, flags: Int): Any? {
        // Calls channelRow again with the captured arguments plus the given composer and flags.
        // Same-typed arguments such as the JSON objects, flags and actions must keep this exact
        // order.
        return channelRow(
            vm, json1, json2, flag1, flag2, action1, action2, flag3, action3, action4, json3, callback,
            changed, changed1, defaults, composer, flags
        )
    }
}
