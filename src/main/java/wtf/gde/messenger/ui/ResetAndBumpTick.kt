package wtf.gde.messenger.ui

import androidx.compose.runtime.MutableState

/** Resets the revision to zero and bumps the tick. */
class ResetAndBumpTick(
    private val rev: MutableState<Int>,
    private val tick: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        rev.value = 0
        // Incrementing tick always changes its value, even when rev was already zero.
        tick.value = tick.value + 1
    }
}
