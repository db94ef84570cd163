package wtf.gde.messenger.ui

import androidx.compose.runtime.MutableState

/** Stores the given id in cmPid. */
class CmPidSetter(
    private val cmPid: MutableState<Int>
) : (Int) -> Unit {
    override fun invoke(it: Int) {
        // Overwrites any previous id. Setting the same id again leaves the state equal.
        cmPid.value = it
    }
}
