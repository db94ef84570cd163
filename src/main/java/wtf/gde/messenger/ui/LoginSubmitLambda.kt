package wtf.gde.messenger.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Receives a login response and passes it to handleLoginResponse together with the flag and all
 * eight states, in their declared order.
 */
internal class LoginSubmitLambda(
    private val flag: Boolean,
    private val firstState: MutableState<Any>,
    private val secondState: MutableState<Any>,
    private val thirdState: MutableState<Any>,
    private val fourthState: MutableState<Any>,
    private val fifthState: MutableState<Any>,
    private val sixthState: MutableState<Any>,
    private val seventhState: MutableState<Any>,
    private val eighthState: MutableState<Any>
) : Function1<JSONObject, Unit> {
    override fun invoke(it: JSONObject) {
        handleLoginResponse(
            flag, firstState, secondState, thirdState, fourthState, fifthState, sixthState, seventhState, eighthState, it
        )
    }
}
