/*
 * Records microphone audio into a cache file while sampling amplitude into a peak list for a
 * waveform. start must succeed before tick, pause or finish have a recording to work on, and tick
 * is called repeatedly while recording. pause hands the file back as a Draft, finish returns its
 * bytes and deletes it, and cancel throws the recording away; pause and finish also encode the
 * peaks into a 40-character string.
 */
package wtf.gde.messenger.ui

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Запись голосового сообщения в m4a/AAC с уровнями громкости для отрисовки волны.
 */
class VoiceRecorder(private val ctx: Context) {
    private var rec: MediaRecorder? = null
    private var file: File? = null
    private var startTime = 0L
    /**
     * Normalized levels from 0 to 1, one per tick, in recording order.
     */
    private val peaks = ArrayList<Float>()

    fun start(): Boolean {
        return try {
            val f = File(ctx.cacheDir, "rec_${System.currentTimeMillis()}.m4a")
            val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
            // Kept at once, so that a failed prepare or start releases it below.
            rec = r
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioEncodingBitRate(48000); r.setAudioSamplingRate(44100); r.setAudioChannels(1)
            r.setOutputFile(f.absolutePath)
            r.prepare(); r.start()
            // file is set only after start succeeds, so a failed start leaves it null.
            file = f; startTime = System.currentTimeMillis()
            true
        } catch (e: Exception) { release(); false }
    }

    fun seconds(): Int = ((System.currentTimeMillis() - startTime) / 1000).toInt()

    fun tick() {
        // A missing or throwing recorder counts as silence.
        val a = try { rec?.maxAmplitude ?: 0 } catch (e: Exception) { 0 }
        // Scaled by 2.4 and capped at 1, so quiet speech still shows: an amplitude of 8192 becomes
        // about 0.6, and anything above about 13653 reaches 1.
        peaks.add(min(1f, a / 32767f * 2.4f))
    }

    fun cancel() {
        try { rec?.stop() } catch (e: Exception) {}
        release(); file?.delete(); file = null
    }

    fun pause(): Draft? {
        // Duration is measured before stop, so the time stop takes is not counted.
        val dur = (System.currentTimeMillis() - startTime) / 1000.0
        val f = file
        try { rec?.stop() } catch (e: Exception) { release(); f?.delete(); file = null; return null }
        release()
        file = null
        // Recordings shorter than a second or under 800 bytes are deleted and dropped; otherwise
        // 2.5 s rounds to 3.
        if (f == null || dur < 1.0 || f.length() < 800) { f?.delete(); return null }
        return Draft(f, max(1, dur.roundToInt()), pack())
    }

    fun finish(): Result? {
        val dur = (System.currentTimeMillis() - startTime) / 1000.0
        val f = file
        try { rec?.stop() } catch (e: Exception) { release(); f?.delete(); return null }
        release()
        file = null
        if (f == null || dur < 1.0) { f?.delete(); return null }
        val bytes = try { f.readBytes() } catch (e: Exception) { null }
        // The file is deleted after reading whether or not the read succeeded; the Result carries
        // the audio in memory.
        f.delete()
        if (bytes == null || bytes.size < 800) return null
        return Result(bytes, max(1, dur.roundToInt()), pack())
    }

    // Сжимает пики в 40 столбцов, каждый — одна цифра base36 (0..35).
    private fun pack(): String {
        if (peaks.isEmpty()) return ""
        val n = 40; val sb = StringBuilder()
        for (i in 0 until n) {
            // With fewer than 40 samples, e is forced past s, so samples repeat across columns: 10
            // peaks give each sample to four columns.
            val s = peaks.size * i / n; val e = max(s + 1, peaks.size * (i + 1) / n)
            var mx = 0f; for (j in s until minOf(e, peaks.size)) if (peaks[j] > mx) mx = peaks[j]
            // Each column's maximum is scaled to 0..35 and written as one base-36 digit: 0.5 gives
            // 18, written "i".
            sb.append(min(35, (mx * 35f).roundToInt()).toString(36))
        }
        return sb.toString()
    }

    /**
     * Nulling rec makes later stop and release calls do nothing.
     */
    private fun release() { try { rec?.release() } catch (e: Exception) {}; rec = null }

    class Result(val bytes: ByteArray, val dur: Int, val peaks: String)
    class Draft(val file: File, val dur: Int, val peaks: String)
}
