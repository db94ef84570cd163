/*
 * A stand-in for the camera (there is none here): it "records" a circle by writing a small video file that this run
 * made into the file the recorder gives, and reports to the recorder's consumer as CameraX does (a start, the running
 * time, the end when stopped). It sits in CameraX's package because the events' makers are package-private there.
 * Installed by the tests and by StartApp; the app itself never sets it.
 */
package androidx.camera.video

import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.core.util.Consumer
import java.io.File
import wtf.gde.messenger.ui.CircleCamera

object CircleCameraStandIn {
    /** The video file this run made: an MP4 header box followed by frames of its own bytes. */
    val video: ByteArray by lazy {
        val ftyp = byteArrayOf(0, 0, 0, 24) + "ftypisom".toByteArray() + byteArrayOf(0, 0, 2, 0) + "isommp41".toByteArray()
        ftyp + ByteArray(4096) { (it * 31 + 7).toByte() }
    }

    fun install() {
        CircleCamera.standIn = { file, consumer -> record(file, consumer) }
    }

    private fun record(file: File, consumer: Consumer<VideoRecordEvent>): () -> Unit {
        val opts = FileOutputOptions.Builder(file).build()
        val began = System.nanoTime()
        fun stats() = RecordingStats.of(System.nanoTime() - began, file.length(), AudioStats.of(AudioStats.AUDIO_STATE_ACTIVE, null, 0.0, 0))
        val main = Handler(Looper.getMainLooper())
        file.writeBytes(video)
        consumer.accept(VideoRecordEvent.start(opts, stats()))
        var live = true
        val tick = object : Runnable { override fun run() { if (live) { consumer.accept(VideoRecordEvent.status(opts, stats())); main.postDelayed(this, 500) } } }
        main.postDelayed(tick, 500)
        return { if (live) { live = false; consumer.accept(VideoRecordEvent.finalize(opts, stats(), OutputResults.of(Uri.fromFile(file)))) } }
    }
}
