/*
 * Turns off the music player's beat watching when a Compose effect is disposed.
 */
package wtf.gde.messenger.ui

import androidx.compose.runtime.DisposableEffectResult

internal class BeatDisposable(private val mp: MusicPlayer) : DisposableEffectResult {
    override fun dispose() {
        mp.beatWatch(false)
    }
}
