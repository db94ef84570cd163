package wtf.gde.messenger.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Receives a login response and passes it to handleLoginResponse together with the flag and all
 * eight states, in their declared order.
 */
internal class LoginSubmitLambda(
    private val flag: Boolean,
    private val firstState: MutableState<Boolean>,
    private val secondState: MutableState<Int>,
    private val thirdState: MutableState<String>,
    private val fourthState: MutableState<String>,
    private val fifthState: MutableState<String>,
    private val sixthState: MutableState<CodeSt>,
    private val seventhState: MutableState<String>,
    private val eighthState: MutableState<String>
) : Function1<JSONObject, Unit> {
    override fun invoke(it: JSONObject) {
        handleLoginResponse(
            flag, firstState, secondState, thirdState, fourthState, fifthState, sixthState, seventhState, eighthState, it
        )
    }
}
