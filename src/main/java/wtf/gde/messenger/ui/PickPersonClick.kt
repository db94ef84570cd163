/*
 * Callable click handler that writes its fixed person into the shared pick state.
 */
package wtf.gde.messenger.ui

import androidx.compose.runtime.MutableState

import wtf.gde.messenger.Person

class PickPersonClick(private val p: Person, private val pick: MutableState<Person?>) : () -> Unit {
    override fun invoke() {
        pick.value = p
    }
}
