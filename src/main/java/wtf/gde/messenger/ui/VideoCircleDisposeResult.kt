/*
 * On dispose, clears CircleHub.soundId only if this id holds it, leaving other ids alone, then
 * releases and empties the player slot.
 */
package wtf.gde.messenger.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult

class VideoCircleDisposeResult(
    private val id: String,
    private val holder: Array<MediaPlayer?>
): DisposableEffectResult {
    override fun dispose() {
        if (CircleHub.soundId == id) CircleHub.soundId = ""
        try { holder[0]?.release() } catch (_: Exception) {}
        holder[0] = null
    }
}
