/*
 * On dispose, releases the player in the one-slot array and clears the slot, ignoring release
 * errors; an empty slot does nothing.
 */
package wtf.gde.messenger.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult

class PreviewDisposeResult(private val holder: Array<MediaPlayer?>): DisposableEffectResult {
    override fun dispose() {
        try { holder[0]?.release() } catch (_: Exception) {}
        holder[0] = null
    }
}
