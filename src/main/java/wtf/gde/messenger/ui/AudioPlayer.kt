/*
 * Plays one voice note at a time and exposes its state to Compose. toggle downloads the note with
 * MediaFiles. If the first URL's file cannot be prepared, it tries the second. It then starts
 * playback and polls the position. stop cancels the poll job, releases the player and resets
 * playingId and progress. The completion and error listeners also call stop.
 */
package wtf.gde.messenger.ui

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Simple app-wide voice-note player: toggle by id, expose playing id + progress.
object AudioPlayer {
    private var mp: MediaPlayer? = null
    private var job: Job? = null
    var playingId by mutableStateOf<String?>(null)
    var progress by mutableStateOf(0f)

    fun stop() {
        job?.cancel(); job = null
        try { mp?.stop() } catch (_: Exception) {}
        try { mp?.release() } catch (_: Exception) {}
        mp = null; playingId = null; progress = 0f
    }

    fun toggle(scope: CoroutineScope, ctx: Context, id: String, say: (String) -> Unit) {
        if (playingId == id) { stop(); return }
        // Any other note is stopped first, and playingId is set before the download so the UI can
        // mark this note right away.
        stop()
        playingId = id
        val app = ctx.applicationContext
        job = scope.launch {
            val urls = listOf("/api/mod/voice/$id", "/api/mod/voice/$id?fmt=m4a")
            var ok: MediaPlayer? = null
            for ((i, u) in urls.withIndex()) {
                // Index 1 gets an "_m" suffix in its cache name, so the two formats never share a
                // file. A null fetch moves on to the next URL.
                val f = withContext(Dispatchers.IO) { MediaFiles.fetch(app, u, "voice_" + id + if (i==1) "_m" else "") } ?: continue
                val p = MediaPlayer()
                try {
                    p.setDataSource(f.absolutePath); p.prepare(); ok = p; break
                } catch (_: Exception) { try { p.release() } catch (_: Exception) {}; f.delete() }
            }
            val p = ok
            if (p == null) { playingId = null; say("Не получилось проиграть запись"); return@launch }
            mp = p
            p.setOnCompletionListener { stop() }
            p.setOnErrorListener { _, _, _ -> stop(); true }
            p.start()
            // The loop ends on cancellation or once stop or another toggle replaces mp. For
            // example, 3000 ms of 12000 gives 0.25.
            while (isActive && mp === p) { val d = p.duration; progress = if (d > 0) p.currentPosition.toFloat()/d else 0f; delay(80) }
        }
    }
}
