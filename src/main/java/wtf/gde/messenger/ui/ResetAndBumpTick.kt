package wtf.gde.messenger.ui

import androidx.compose.runtime.MutableState

/** Resets the revision to zero and bumps the tick. */
class ResetAndBumpTick(
    private val revDelegate: MutableState<Int>,
    private val tickDelegate: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        revDelegate.value = 0
        // Incrementing tick always changes its value, even when rev was already zero.
        tickDelegate.value = tickDelegate.value + 1
    }
}
