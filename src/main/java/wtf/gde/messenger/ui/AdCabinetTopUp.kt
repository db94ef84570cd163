/*
 * Click handler that stores campaign a into topup. Whatever observes topup reacts to the new
 * value.
 */
package wtf.gde.messenger.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class AdCabinetTopUp(private val a: JSONObject, private val topup: MutableState<JSONObject?>) : () -> Unit {
    override fun invoke() {
        topup.value = a
    }
}
