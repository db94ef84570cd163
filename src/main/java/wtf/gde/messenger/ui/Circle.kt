/*
 * Records a short video from the front camera with CameraX, shows its running time, and hands the
 * finished file to the caller as bytes plus its length in seconds. CircleRecorder holds all state
 * in remembered one-element arrays and MutableStates, and passes them into the event consumer so
 * onRecordEvent can write timer, progress, error and result back into the UI. The flow runs in
 * order. A launch effect first requests permissions and binds the camera. Then start() opens a new
 * segment file. Recorder events move the timer, and the Finalize event copies the last segment
 * into one output file that the preview and the Send button use.
 */
package wtf.gde.messenger.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.view.TextureView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.util.Consumer
import java.io.File
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A circle lasts at most this long; the recording stops there. */
private const val CIRCLE_MAX_SEC = 60.0

/**
 * The camera the circle recorder uses when the device has none that CameraX can open: a run without a device sets
 * a stand-in here that records into the file it is given, reports to the consumer as CameraX does, and returns its stop.
 */
object CircleCamera { var standIn: ((File, Consumer<VideoRecordEvent>) -> () -> Unit)? = null }

/**
 * Suspends until the provider future completes. The continuation and the future both go to
 * CameraProviderRunnable, so resuming the coroutine depends entirely on that runnable.
 */
private suspend fun cameraProvider(ctx: Context): ProcessCameraProvider = suspendCoroutine { cont ->
    val fut = ProcessCameraProvider.getInstance(ctx)
    // The listener runs on the main executor, so the coroutine resumes on the main thread.
    fut.addListener(CameraProviderRunnable(cont, fut), ContextCompat.getMainExecutor(ctx))
}

/**
 * The recorder's events: the start, the running time (and its share of the longest circle), the end. A finished
 * circle lands in outFile and is shown for a looping preview; a failed one is reported. Nothing happens once the
 * recorder is gone (flags[0]).
 */
internal fun onRecordEvent(
    startTimes: LongArray, endTimes: LongArray, outFile: File, flags: BooleanArray, segments: List<File>, onDone: () -> Unit,
    stopped: BooleanArray, recordingState: MutableState<Recording?>, pvFileState: MutableState<File?>, scope: CoroutineScope,
    busyState: MutableState<Boolean>, errorState: MutableState<String?>, resultState: MutableState<File?>, context: Context,
    onFinished: (File?, Uri) -> Unit, previewState: MutableState<File?>, timerState: MutableState<Int>,
    progressState: MutableState<Double>, flashState: MutableState<Boolean>, event: VideoRecordEvent,
) {
    // Once flags[0] is true, every event is ignored, including a late Finalize, so no UI state is
    // written after that.
    if (flags[0]) return
    // Computed for every event type. For example, 1_500_000_000 recorded nanoseconds gives 1.5
    // seconds.
    val sec = event.recordingStats.recordedDurationNanos / 1e9
    when (event) {
        is VideoRecordEvent.Start -> { startTimes[0] = System.currentTimeMillis(); flashState.value = true }
        is VideoRecordEvent.Status -> {
            // At 30 s the timer shows 30 and progress is 0.5. At 75 s progress is clamped to 1.0.
            timerState.value = sec.toInt(); progressState.value = (sec / CIRCLE_MAX_SEC).coerceAtMost(1.0)
            // Status events keep arriving until Finalize, and stopped[0] makes sure stop() is
            // issued only once. The Stop button also sets this flag.
            if (sec >= CIRCLE_MAX_SEC && !stopped[0]) { stopped[0] = true; recordingState.value?.stop() }
        }
        is VideoRecordEvent.Finalize -> {
            endTimes[0] = System.currentTimeMillis()
            recordingState.value = null; flashState.value = false
            // When the stats report under one second, wall-clock time is used instead. For
            // example, sec 0.4 gives 0, the takeIf fails, and end − start = 700 ms gives 0. maxOf
            // then raises the result to 1, so a finished circle never shows 0 seconds.
            timerState.value = maxOf(1, sec.toInt().takeIf { it > 0 } ?: ((endTimes[0] - startTimes[0]) / 1000).toInt())
            // A duration-limit error still leaves a usable file and continues to the copy. Any
            // other error reports failure and releases the recording flag through onDone.
            if (event.hasError() && event.error != VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED) {
                errorState.value = "Не удалось записать кружок"; onDone(); return
            }
            // busy hides the Record button while the copy runs.
            busyState.value = true
            scope.launch {
                // Only the last segment is copied, overwriting outFile. A missing or zero-length
                // segment gives ok = false.
                val ok = withContext(Dispatchers.IO) { segments.lastOrNull()?.takeIf { it.length() > 0 }?.copyTo(outFile, true) != null }
                busyState.value = false
                if (!ok) { errorState.value = "Не удалось записать кружок"; onDone(); return@launch }
                // The same file goes into three states: pvFile is handed to the dispose handler,
                // result enables Send, and preview switches the circle to playback.
                pvFileState.value = outFile; resultState.value = outFile; previewState.value = outFile
                // onFinished runs before onDone. CircleRecorder passes a no-op for onFinished and
                // a reset of rec for onDone.
                onFinished(outFile, Uri.fromFile(outFile))
                onDone()
            }
        }
    }
}

/** The circle recorder: the front camera records a circle (up to a minute), which plays back looped before it is sent. */
@Composable
fun CircleRecorder(vm: wtf.gde.messenger.AppVm, onClose: () -> Unit, onSend: (ByteArray, Int) -> Unit) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // One-element arrays act as mutable cells that survive recomposition without triggering it.
    val startTimes = remember { LongArray(1) }; val endTimes = remember { LongArray(1) }
    val flags = remember { BooleanArray(1) }; val stopped = remember { BooleanArray(1) }
    val segments = remember { mutableListOf<File>() }
    // These hold the bound provider, the video use case and the stop function returned by the
    // CircleCamera hook. They stay null until set.
    val providers = remember { arrayOfNulls<ProcessCameraProvider>(1) }
    val capture = remember { arrayOfNulls<VideoCapture<Recorder>>(1) }
    val stopFn = remember { arrayOfNulls<() -> Unit>(1) }
    val recording = remember { mutableStateOf<Recording?>(null) }
    val pvFile = remember { mutableStateOf<File?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val result = remember { mutableStateOf<File?>(null) }
    val preview = remember { mutableStateOf<File?>(null) }
    val timer = remember { mutableStateOf(0) }
    val progress = remember { mutableStateOf(0.0) }
    val rec = remember { mutableStateOf(false) }
    val flash = remember { mutableStateOf(false) }
    // Any denied permission sets an error. Nothing is retried.
    val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { g -> if (g.values.any { !it }) error.value = "Нужен доступ к камере и микрофону" }
    LaunchedEffect(Unit) {
        val need = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).filter { ContextCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED }
        // The permission request is not awaited, so camera binding below runs immediately, even
        // before the user answers.
        if (need.isNotEmpty()) perm.launch(need.toTypedArray())
        // Without any camera, capture[0] stays null, and start() falls back to CircleCamera.
        if (!ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) return@LaunchedEffect
        try {
            val p = cameraProvider(ctx)
            val c = VideoCapture.withOutput(Recorder.Builder().build())
            // Only VideoCapture is bound, tied to the composition's lifecycle owner.
            p.bindToLifecycle(owner, CameraSelector.DEFAULT_FRONT_CAMERA, c)
            // Stored only after binding succeeds. A failure leaves both null and shows an error.
            providers[0] = p; capture[0] = c
        } catch (e: Exception) { error.value = "Камера недоступна" }
    }
    // Disposal receives the same holders the recorder writes into.
    DisposableEffect(Unit) { RecorderDisposeResult(flags, providers, segments, recording, pvFile) }
    fun start() {
        // Each start gets a uniquely named cache file, which is appended to segments. Finalize
        // uses the last one.
        val seg = File(ctx.cacheDir, "circ_seg_${System.nanoTime()}.mp4").also { segments += it }
        stopped[0] = false; error.value = null; rec.value = true
        // The output is always circle_out.mp4 in the cache, so each new circle overwrites the
        // previous one.
        val consumer = RecordEventConsumer(startTimes, endTimes, File(ctx.cacheDir, "circle_out.mp4"), flags, segments, { rec.value = false }, stopped,
            recording, pvFile, scope, busy, error, result, ctx, { _, _ -> }, preview, timer, progress, flash)
        val c = capture[0]
        if (c != null) try {
            // Audio is enabled, so a missing microphone permission surfaces here as a
            // SecurityException.
            recording.value = c.output.prepareRecording(ctx, FileOutputOptions.Builder(seg).build()).withAudioEnabled().start(ContextCompat.getMainExecutor(ctx), consumer)
            return
        } catch (e: SecurityException) { error.value = "Нужен доступ к камере и микрофону"; rec.value = false; return }
        // Reached only without a bound camera. A null CircleCamera.standIn reports that the camera
        // is unavailable and clears rec.
        stopFn[0] = CircleCamera.standIn?.invoke(seg, consumer) ?: run { error.value = "Камера недоступна"; rec.value = false; null }
    }
    FullSheet("Кружок", onClose) {
        Column(Modifier.fillMaxSize().padding(16.dp), Arrangement.spacedBy(16.dp), Alignment.CenterHorizontally) {
            Box(Modifier.size(260.dp).clip(CircleShape).background(Card2), Alignment.Center) {
                val f = preview.value
                if (f != null) {
                    val holder = remember(f) { arrayOfNulls<MediaPlayer>(1) }
                    // The holder is remembered per file, so a new result gets a fresh player slot.
                    AndroidView({ TextureView(it).apply { surfaceTextureListener = CirclePreviewSurfaceListener(f, holder, this) } }, Modifier.fillMaxSize())
                    DisposableEffect(f) { PreviewDisposeResult(holder) }
                } else Text(if (flash.value) "● %d:%02d".format(timer.value / 60, timer.value % 60) else "Камера", color = if (rec.value) Red else Muted, fontSize = 22.sp)
            }
            error.value?.let { Text(it, color = Red, fontSize = 14.sp) }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The order of cases matters: a result wins over recording, and while busy with no
                // result no button is shown.
                when {
                    result.value != null -> {
                        // Retaking clears the shown result but leaves the files in the cache.
                        Chip("Заново", color = Muted) { result.value = null; preview.value = null; timer.value = 0 }
                        // Sends the file's bytes together with the length in whole seconds from
                        // the timer.
                        Chip("Отправить") { result.value?.let { onSend(it.readBytes(), timer.value) } }
                    }
                    // stopped is set first so that later Status events do not stop the recording
                    // again. Both the CameraX recording and any hook stop function are stopped,
                    // and the hook's function is used only once.
                    rec.value -> Chip("Стоп", color = Red) { stopped[0] = true; recording.value?.stop(); stopFn[0]?.invoke(); stopFn[0] = null }
                    !busy.value -> Chip("Запись") { start() }
                }
            }
        }
    }
}
