/*
 * Wraps handleLoginResponse as a one-argument function, so each JSON object passed in is forwarded
 * together with the captured max flag and all eight state holders.
 */
package wtf.gde.messenger.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class LoginStartHandler(
    private val max: Boolean,
    private val busy: MutableState<Boolean>,
    private val step: MutableState<Int>,
    private val nonce: MutableState<String>,
    private val link: MutableState<String>,
    private val code: MutableState<String>,
    private val st: MutableState<CodeSt>,
    private val err: MutableState<String>,
    private val info: MutableState<String>
) : Function1<JSONObject, Unit> {
    /**
     * The response goes last, after the captured states, matching handleLoginResponse's parameter
     * order.
     */
    override fun invoke(it: JSONObject) {
        handleLoginResponse(
            max, busy, step, nonce, link, code, st, err, info, it
        )
    }
}
