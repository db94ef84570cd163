/*
 * Sets the unlink prompt flag to false after a 3500 ms pause.
 */
package wtf.gde.messenger.ui

import androidx.compose.runtime.MutableState

internal class HideUnlinkPrompt(private val askUnlink: MutableState<Boolean>) {
    suspend operator fun invoke() { kotlinx.coroutines.delay(3500); setSheetAskUnlink(askUnlink, false) }
}
