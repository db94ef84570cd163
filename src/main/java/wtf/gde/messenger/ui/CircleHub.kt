/*
 * Singleton holding one Compose-observable soundId shared across the whole process.
 */
package wtf.gde.messenger.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object CircleHub {
    var soundId by mutableStateOf("")
}
