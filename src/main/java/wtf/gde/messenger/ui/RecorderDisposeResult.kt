/*
 * On dispose, sets flags[0], stops any active recording, unbinds all use cases from the camera
 * provider, and deletes every segment file and the file held in pvFileState. Failures from stop
 * and unbind are caught, so the file cleanup after them still runs.
 */
package wtf.gde.messenger.ui

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recording
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.io.File

class RecorderDisposeResult(
    private val flags: BooleanArray,
    private val providers: kotlin.Array<ProcessCameraProvider?>,
    private val segments: MutableList<File>,
    private val recordingState: MutableState<Recording?>,
    private val pvFileState: MutableState<File?>
): DisposableEffectResult {
    override fun dispose() {
        flags[0] = true
        try { recordingState.value?.stop() } catch (_: Exception) {}
        try { providers[0]?.unbindAll() } catch (_: Exception) {}
        for (s in segments) s.delete()
        // The list is emptied so the same files are not deleted again.
        segments.clear()
        pvFileState.value?.delete()
    }
}
