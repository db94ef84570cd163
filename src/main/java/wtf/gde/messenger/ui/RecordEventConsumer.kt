/*
 * Adapts onRecordEvent to the Consumer interface that CameraX recording takes, so each
 * VideoRecordEvent is forwarded together with the arrays, file list, states, scope, context and
 * callbacks captured at construction. The class holds no logic of its own. The arrays and
 * MutableStates are shared by reference, so whatever onRecordEvent writes into them is seen by the
 * code that built this consumer.
 */
package wtf.gde.messenger.ui

import android.content.Context
import androidx.camera.video.Recording
import androidx.camera.video.VideoRecordEvent
import androidx.compose.runtime.MutableState
import androidx.core.util.Consumer
import java.io.File
import kotlinx.coroutines.CoroutineScope

class RecordEventConsumer(
    private val startTimes: LongArray,
    private val endTimes: LongArray,
    private val outFile: File,
    private val flags: BooleanArray,
    private val segments: List<File>,
    private val onDone: () -> Unit,
    private val stopped: BooleanArray,
    private val recordingState: MutableState<Recording?>,
    private val pvFileState: MutableState<File?>,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val resultState: MutableState<File?>,
    private val context: Context,
    private val onFinished: (File?, android.net.Uri) -> Unit,
    private val previewState: MutableState<File?>,
    private val timerState: MutableState<Int>,
    private val progressState: MutableState<Double>,
    private val flashState: MutableState<Boolean>
) : Consumer<VideoRecordEvent> {
    override fun accept(event: VideoRecordEvent) {
        // The argument order must match onRecordEvent's parameters exactly. Several share a type
        // (two LongArrays, two BooleanArrays, three MutableState<File?>), so a swap would still
        // compile.
        onRecordEvent(
            startTimes, endTimes, outFile, flags, segments, onDone, stopped, recordingState,
            pvFileState, scope, busyState, errorState, resultState, context, onFinished,
            previewState, timerState, progressState, flashState, event
        )
    }
}
