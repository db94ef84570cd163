package wtf.gde.messenger.ui

import androidx.compose.runtime.MutableState

internal class ResetRejectedSheetCode(
    private val m: String,
    private val code: MutableState<String>,
    private val st: MutableState<CodeSt>,
    private val stage: MutableState<Int>
) {
    suspend operator fun invoke() {
        // The code and state are always reset after 520 ms, whatever m says.
        kotlinx.coroutines.delay(520)
        setSheetCode(code, "")
        setSheetState(st, CodeSt.Idle)
        // An expired code returns the sheet to its first stage
        if (m.contains("устарел")) setSheetStage(stage, 0)
    }
}
