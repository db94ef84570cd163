package wtf.gde.messenger.ui

import androidx.compose.runtime.MutableState

// Clears the entered code after a short pause; a dead code sends the flow back to the first step.
internal class ResetRejectedCode(
    private val dead: Boolean,
    private val m: String,
    private val code: MutableState<String>,
    private val st: MutableState<CodeSt>,
    private val step: MutableState<Int>,
    private val err: MutableState<String>,
    private val info: MutableState<String>
) {
    suspend operator fun invoke() {
        // The code and its state are left as entered for 520 ms before being reset.
        kotlinx.coroutines.delay(520)
        setAuthCode(code, "")
        setAuthState(st, CodeSt.Idle)
        // Only a dead code goes back to step 0 and shows m as the error. Otherwise step, error and
        // info stay unchanged.
        if (dead) {
            setAuthStep(step, 0)
            setAuthError(err, m)
            setAuthInfo(info, "")
        }
    }
}
