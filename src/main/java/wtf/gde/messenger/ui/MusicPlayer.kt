/*
 * Keeps one MediaPlayer-backed playback session over a queue of tracks and exposes the queue
 * position, progress, cover colors and a beat level as Compose state. play, jump, next and prev
 * move the index and call load, which releases the old player, requests audio focus, bumps a
 * generation counter and streams the track. A stream error hands off to fallback, which downloads
 * the file and prepares a new player; after three failures in a row, playback stops. Every
 * listener and coroutine compares its captured generation with loadGen, so callbacks left over
 * from an earlier track do nothing. init must run first, because load, fallback and the focus and
 * service calls return early or are skipped without an application context.
 */
package wtf.gde.messenger.ui

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.audiofx.Visualizer
import android.net.Uri

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat

import kotlin.math.sqrt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import wtf.gde.messenger.AppVm
import wtf.gde.messenger.AuthException
import wtf.gde.messenger.MusicService
import wtf.gde.messenger.Net
import wtf.gde.messenger.i
import wtf.gde.messenger.list
import wtf.gde.messenger.o

// Plays the queue. Streams the track first; if streaming fails, the file is fetched
// and played from disk with a fresh one-shot MediaPlayer.
object MusicPlayer {
    /**
     * Used for toasts and for dropping the session on an auth error; while it is null, messages
     * are silently skipped.
     */
    var vm: AppVm? = null
    var queue by mutableStateOf<List<MTrack>>(emptyList())
    /**
     * -1 means nothing is selected, and current is then null.
     */
    var index by mutableIntStateOf(-1)
    /**
     * Only the value "wave" matters here: it enables refilling the queue on load and at the end of
     * the queue.
     */
    var ctx = ""
    var label by mutableStateOf("")
    var isPlaying by mutableStateOf(false)
    var showFull by mutableStateOf(false)
    var openArtistKey by mutableStateOf<String?>(null)
    /**
     * Cleared on every load and set only by loadCover, possibly to null when there is no cover.
     */
    var art: Bitmap? = null
        private set
    /**
     * Each load resets this to a fallback keyed by the track id, and loadCover replaces it once
     * the cover bitmap arrives.
     */
    var colors by mutableStateOf<List<Color>>(MPalette.fallback("0"))
    /**
     * elapsed and duration are in seconds; duration starts from the track's own value until the
     * player reports one.
     */
    var elapsed by mutableFloatStateOf(0f)
    var duration by mutableFloatStateOf(0f)

    private var app: Context? = null
    private var mp: MediaPlayer? = null
    private var tick: Job? = null
    private var coverJob: Job? = null
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main
    )
    /**
     * Built once and then reused, so every request registers the same listener; stopAll abandons
     * it.
     */
    private var focus: AudioFocusRequest? = null
    private var loadGen = 0            // bump on every new track so stale callbacks bail
    /**
     * counted and skipped make sure at most one play or skip report goes out per track, and load
     * resets both.
     */
    private var counted = false
    private var skipped = false
    private var wantPlay = true        // intent across audio-focus loss/regain
    /**
     * Set only when a transient loss interrupts actual playback, so a regain never starts audio
     * the user paused.
     */
    private var resumeOnGain = false
    /**
     * Counts consecutive failures; it resets when a player prepares and when play starts a new
     * queue.
     */
    private var errRun = 0

    val current get() = queue.getOrNull(index)
    /**
     * For example, elapsed 45 with duration 180 gives 0.25; an unknown duration of 0 gives 0
     * instead of dividing.
     */
    val progress get() = if (duration > 0f) (elapsed / duration).coerceIn(0f, 1f) else 0f

    // Keeps the application context and sets up the equalizer.
    fun init(c: Context) {
        // Only the first context is kept, and its application context is stored.
        if (app == null) app = c.applicationContext
        MEq.init(c)
    }

    private fun say(t: String) {
        vm?.toast(t)
    }

    fun play(list: List<MTrack>, i: Int, ctx: String, label: String) {
        // An out-of-range index leaves the whole current session untouched.
        if (list.getOrNull(i) == null) return
        queue = list
        index = i
        this.ctx = ctx
        this.label = label
        errRun = 0
        load()
    }

    fun jump(i: Int) {
        if (queue.getOrNull(i) == null) return
        // Runs before the index changes because sendSkipIfNeeded reads current, the track being
        // left.
        sendSkipIfNeeded()
        index = i
        load()
    }

    private fun attrs(): AudioAttributes = AudioAttributes.Builder()
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .build()

    // Requests audio focus; a transient loss pauses and playback resumes on regain.
    private fun grabFocus(): Boolean {
        // With no context or AudioManager this reports success, so playback proceeds without focus
        // handling.
        val c = app ?: return true
        val am = c.getSystemService(AudioManager::class.java) ?: return true
        val req = focus ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(attrs())
            .setOnAudioFocusChangeListener { ch ->
                when (ch) {
                    // A permanent loss pauses without scheduling a resume; pause also clears
                    // wantPlay.
                    AudioManager.AUDIOFOCUS_LOSS -> { resumeOnGain = false; pause() }
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                        if (isPlaying) { resumeOnGain = true; pause() }
                    }
                    // Ducking lowers both channels to 30%, and the GAIN branch restores full
                    // volume.
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ->
                        mp?.setVolume(0.3f, 0.3f)
                    AudioManager.AUDIOFOCUS_GAIN -> {
                        mp?.setVolume(1f, 1f)
                        if (resumeOnGain) { resumeOnGain = false; resume() }
                    }
                }
            }.build()
        focus = req
        // Only an outright failure counts as a refusal; a granted or delayed request returns true.
        return am.requestAudioFocus(req) != AudioManager.AUDIOFOCUS_REQUEST_FAILED
    }

    private fun dropFocus() {
        val c = app ?: return
        val req = focus ?: return
        c.getSystemService(AudioManager::class.java)?.abandonAudioFocusRequest(req)
    }

    private var viz: Visualizer? = null
    var beat by mutableFloatStateOf(0f)
    var beatLive by mutableStateOf(false)
    private var vizWant = false
    private var vizPeak = 0.05f        // running peak for auto-gain

    private fun release() {
        // The visualizer and equalizer attach to the player's audio session, so they are detached
        // before the player goes; mp is nulled first so the tick loop and the public controls stop
        // touching it.
        detachViz()
        MEq.detach()
        tick?.cancel(); tick = null
        val p = mp
        mp = null
        if (p != null) {
            try { p.reset() } catch (_: Throwable) {}
            try { p.release() } catch (_: Throwable) {}
        }
    }

    /**
     * Resets the per-track state, takes a new generation and cover, then starts an async stream;
     * the prepared listener starts playback only if wantPlay is still set, so a pause during
     * preparation holds.
     */
    private fun load() {
        val t = current ?: return
        val c = app ?: return
        release()
        counted = false
        skipped = false
        elapsed = 0f
        duration = t.dur
        wantPlay = true
        grabFocus()
        // Every callback below captures this value; a later load or stopAll changes loadGen and
        // turns them into no-ops.
        val gen = ++loadGen
        art = null
        colors = MPalette.fallback(t.id)
        loadCover(t)

        val p = MediaPlayer()
        mp = p
        try {
            p.setAudioAttributes(attrs())
            // keep the cpu awake mid-track so the screen turning off doesn't cut the audio
            p.setWakeMode(c, android.os.PowerManager.PARTIAL_WAKE_LOCK)
            p.setOnPreparedListener { pp ->
                if (gen != loadGen) return@setOnPreparedListener
                errRun = 0
                // the player's duration wins when it knows one, the track's stays otherwise
                if (pp.duration > 0) duration = pp.duration / 1000f
                if (wantPlay) { pp.start(); isPlaying = true }
                if (vizWant) attachViz(pp)
                MEq.attach(pp.audioSessionId)
                startTick(gen)
                MusicService.sync(c)
            }
            // Passes false, so a natural end of track never reports a skip.
            p.setOnCompletionListener { if (gen == loadGen) next(false) }
            p.setOnErrorListener { _, _, _ ->
                if (gen == loadGen) fallback(t, gen)
                // Returning true also keeps MediaPlayer from firing the completion listener after
                // the error.
                true // handled
            }
            p.setDataSource(c, Uri.parse(Net.mediaUrl("/api/mod/music/file/${t.id}")),
                Net.mediaHeaders())
            p.prepareAsync()
        } catch (_: Throwable) {
            fallback(t, gen)
        }
        isPlaying = true   // optimistic, before the player is prepared
        MusicService.sync(c)
        // For example, with 10 tracks and index 7, three remain and a refill starts in the
        // background.
        if (ctx == "wave" && queue.size - index <= 3) scope.launch { refill() }
    }

    // stream refused, try bytes
    private fun fallback(t: MTrack, gen: Int) {
        // The failed streaming player is released first; until the download finishes, mp stays
        // null and the public controls only record intent.
        val c = app ?: return
        release()
        scope.launch {
            val f = withContext(Dispatchers.IO) {
                MediaFiles.fetch(c, "/api/mod/music/file/${t.id}", "mus_${t.id}")
            }
            // A download that finishes after a newer load is thrown away, and no player is created
            // for it.
            if (gen != loadGen) return@launch
            val p = MediaPlayer()
            try {
                // A missing download takes the same path as a setup error: the player is released,
                // the file deleted and the failure counted.
                if (f == null) throw IllegalStateException("no file")
                p.setAudioAttributes(attrs())
                p.setWakeMode(c, android.os.PowerManager.PARTIAL_WAKE_LOCK)
                p.setDataSource(f.absolutePath)
                p.setOnPreparedListener { pp ->
                    if (gen != loadGen) return@setOnPreparedListener
                    errRun = 0
                    if (pp.duration > 0) duration = pp.duration / 1000f
                    if (wantPlay) { pp.start(); isPlaying = true }
                    if (vizWant) attachViz(pp)
                    MEq.attach(pp.audioSessionId)
                    startTick(gen)
                    MusicService.sync(c)
                }
                p.setOnCompletionListener { if (gen == loadGen) next(false) }
                p.setOnErrorListener { _, _, _ ->
                    if (gen == loadGen) failed()
                    true
                }
                // mp is assigned only after all listeners are in place, so pause and resume never
                // see a half-configured player.
                mp = p
                p.prepareAsync()
            } catch (_: Throwable) {
                try { p.release() } catch (_: Throwable) {}
                f?.delete()
                failed()
            }
        }
    }

    private fun failed() {
        // Each failure shows a toast and then either moves to the next track or, on the third in a
        // row, stops and tells the service.
        errRun++
        say("Не удалось воспроизвести трек")
        // don't loop forever if the whole queue is dead
        if (errRun >= 3) { isPlaying = false; release(); app?.let { MusicService.sync(it) }; return }
        next(false)
    }

    private fun startTick(gen: Int) {
        // The loop ends when it is cancelled or when a newer load changes loadGen; it reads the
        // position only while audio actually plays, and errors from a just-released player are
        // ignored.
        tick?.cancel()
        tick = scope.launch {
            while (isActive && gen == loadGen) {
                mp?.let {
                    try {
                        if (it.isPlaying) {
                            elapsed = it.currentPosition / 1000f
                            countPlay()
                        }
                    } catch (_: Throwable) {}
                }
                delay(250L)
            }
        }
    }

    /**
     * The play threshold is the smaller of 30 s and half the track: a 40 s track counts at 20 s, a
     * 300 s track at 30 s, and a duration of 0 never counts.
     */
    private fun countPlay() {
        val t = current ?: return
        if (counted || duration <= 0f) return
        if (elapsed >= minOf(30f, duration * 0.5f)) {
            counted = true
            scope.launch(Dispatchers.IO) {
                try {
                    Net.post("/api/mod/music/act", JSONObject().put("act", "play").put("id", t.id))
                } catch (_: Throwable) {}
            }
        }
    }

    private fun sendSkipIfNeeded() {
        val t = current ?: return
        // No skip is sent once a play has been counted or a skip already reported; callers must
        // invoke this before the index moves.
        if (counted || skipped) return
        // leaving a track within its first 25 seconds reports a skip
        if (elapsed < 25f) {
            skipped = true
            scope.launch(Dispatchers.IO) {
                try {
                    Net.post("/api/mod/music/act", JSONObject().put("act", "skip").put("id", t.id))
                } catch (_: Throwable) {}
            }
        }
    }

    fun pause() {
        // Also while no player exists yet (a fallback download): the one it then prepares stays silent.
        wantPlay = false
        // The player is paused only if it is actually playing, which avoids state errors on a
        // player still preparing.
        val p = mp
        try { if (p?.isPlaying == true) p.pause() } catch (_: Throwable) {}
        isPlaying = false
        app?.let { MusicService.sync(it) }
    }

    fun resume() {
        wantPlay = true
        // Without a player only the intent is stored; the player being prepared then starts by
        // itself.
        val p = mp ?: return
        grabFocus()
        try { p.start() } catch (_: Throwable) {}
        isPlaying = true
        app?.let { MusicService.sync(it) }
    }

    fun toggle() {
        if (current == null) return
        if (isPlaying) pause() else resume()
    }

    fun next(user: Boolean) {
        // Only user-initiated moves report skips; completions and failures pass false.
        if (user) sendSkipIfNeeded()
        if (index < queue.size - 1) { index++; load(); return }
        // In wave context the queue is refilled and playback advances if that added tracks,
        // otherwise it pauses; in other contexts the last track pauses and rewinds to the start.
        if (ctx == "wave") {
            scope.launch {
                refill()
                if (index < queue.size - 1) { index++; load() } else pause()
            }
            return
        }
        pause()
        seek(0f)
    }

    fun prev() {
        // More than 3 s into the track, or on the first track, prev restarts the current track
        // instead of going back.
        if (elapsed > 3f || index <= 0) { seek(0f); return }
        index--
        load()
    }

    fun seek(frac: Float) {
        val p = mp ?: return
        if (duration <= 0f) return
        // For example, frac 0.5 with duration 200 gives 100 s, so seekTo(100000) is called; this
        // is a no-op without a player or a known duration.
        val sec = frac.coerceIn(0f, 1f) * duration
        try { p.seekTo((sec * 1000).toInt()) } catch (_: Throwable) {}
        elapsed = sec
        app?.let { MusicService.sync(it) }
    }

    fun stopAll() {
        // Bumping the generation first invalidates pending prepare callbacks, tick loops and
        // fallback downloads before anything is torn down.
        loadGen++
        release()
        dropFocus()
        queue = emptyList()
        index = -1
        showFull = false
        isPlaying = false
        app?.let { MusicService.stop(it) }
    }

    fun rate(act: String) {
        val t = current ?: return
        scope.launch {
            // An AuthException ends the session, and any other exception shows its message;
            // otherwise the returned track replaces the queued copy.
            val d = try {
                withContext(Dispatchers.IO) {
                    Net.post("/api/mod/music/act", JSONObject().put("act", act).put("id", t.id))
                }
            } catch (_: AuthException) { vm?.dropSession(); return@launch }
            catch (e: Exception) { say(e.message ?: "Не получилось"); return@launch }
            val nt = o(d, "track") ?: return@launch
            apply(MTrack.from(nt))
            // a dislike that sticks on the live track moves on to the next one
            if (act == "dislike" && i(nt, "me") == -1) {
                say("Больше такое советовать не буду")
                if (current?.id == t.id) { skipped = true; next(false) }
            }
        }
    }

    // replaces the matching track, keeping the reports of the queued copy
    fun apply(n: MTrack) {
        queue = queue.map { if (it.id == n.id) n.copy(reports = it.reports) else it }
        // Listeners are notified even when no queued track matched the id.
        MusicBus.changed()
        app?.let { MusicService.sync(it) }
    }

    // Removes one track from the live queue; if it was playing, the next one loads.
    fun drop(id: String) {
        // For example, in a 5-track queue at index 3, dropping index 1 moves the index to 2, so
        // the same track keeps playing.
        val i = queue.indexOfFirst { it.id == id }
        // An unknown id still sends a change notification.
        if (i < 0) { MusicBus.changed(); return }
        val wasCurrent = i == index
        queue = queue.toMutableList().also { it.removeAt(i) }
        if (i < index) index--
        if (wasCurrent) {
            if (queue.isEmpty()) stopAll()
            else { index = index.coerceAtMost(queue.size - 1); load() }
        }
        MusicBus.changed()
    }

    /**
     * Guards against overlapping refills, which can start from both load and next.
     */
    private var refilling = false
    suspend fun refill() {
        if (refilling || ctx != "wave") return
        refilling = true
        try {
            // The server is sent the ids of the last 60 tracks, and ids already in the queue are
            // also filtered out locally; any error leaves the queue as it was.
            val seen = queue.takeLast(60).joinToString(",") { it.id }
            val d = withContext(Dispatchers.IO) { Net.get("/api/mod/music/wave?n=12&seen=$seen") }
            val haveIds = queue.map { it.id }.toSet()
            val fresh = list(d, "items").map { MTrack.from(it) }.filter { it.id !in haveIds }
            if (fresh.isNotEmpty()) queue = queue + fresh
        } catch (_: Throwable) {}
        refilling = false
    }

    // ── beat-synced background: live FFT off the current track ───────────────
    // One number, how loud the low bins are right now, scaled against a running peak
    // so it reacts at any volume.
    fun beatWatch(on: Boolean) {
        // The wish is stored even when there is no player, so the next prepared player attaches
        // the visualizer itself.
        vizWant = on
        if (on) attachViz(mp) else detachViz()
    }

    private fun detachViz() {
        val v = viz
        viz = null
        beatLive = false
        beat = 0f
        if (v != null) {
            try { v.enabled = false } catch (_: Throwable) {}
            try { v.release() } catch (_: Throwable) {}
        }
    }

    private fun attachViz(p: MediaPlayer?) {
        // Always detaching first keeps at most one Visualizer alive.
        detachViz()
        val c = app ?: return
        if (!vizWant || p == null) return
        // the visualizer needs the mic permission; without it the beat stays at 0
        if (ContextCompat.checkSelfPermission(c, android.Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) return
        try {
            val v = Visualizer(p.audioSessionId)
            // The capture size is 1024 or the device maximum, whichever is smaller.
            v.captureSize = minOf(1024, Visualizer.getCaptureSizeRange()[1])
            // Registered at the maximum capture rate, with waveform capture off and FFT capture
            // on.
            v.setDataCaptureListener(object : Visualizer.OnDataCaptureListener {
                override fun onWaveFormDataCapture(a: Visualizer?, w: ByteArray?, r: Int) {}
                override fun onFftDataCapture(a: Visualizer?, fft: ByteArray?, r: Int) {
                    if (fft != null) onFft(fft)
                }
            }, Visualizer.getMaxCaptureRate(), false, true)
            v.enabled = true
            viz = v
            beatLive = true
        } catch (_: Throwable) { viz = null; beatLive = false }
    }

    // FFT bins come as signed real/imaginary byte pairs; the low bins follow the kick.
    private fun onFft(f: ByteArray) {
        // Sums the magnitudes of bins 1 to 5 and always divides by 5. For example, re 3 and im 4
        // in every bin give 5 each, so s is 25 and lvl is 5; with the floor of 6, beat is 5/6,
        // about 0.83.
        var s = 0f
        // first few bins ~ bass, skip bin0 (DC)
        var i = 1
        while (i < 6 && i * 2 + 1 < f.size) {
            val re = f[i * 2].toInt(); val im = f[i * 2 + 1].toInt()
            s += sqrt((re * re + im * im).toFloat())
            i++
        }
        val lvl = s / 5f
        // slowly decaying peak with a floor of 6
        vizPeak = maxOf(lvl, vizPeak * 0.992f, 6f)
        beat = (lvl / vizPeak).coerceIn(0f, 1f)
    }

    private fun loadCover(t: MTrack) {
        // Only one cover load runs at a time; an empty cover URL skips the image fetch, and the
        // palette is computed off the main thread.
        coverJob?.cancel()
        coverJob = scope.launch {
            val b = if (t.cover.isNotEmpty()) MImg.load(t.cover, 1) else null
            if (current?.id != t.id) return@launch   // raced with next track
            if (b != null) {
                colors = withContext(Dispatchers.Default) { MPalette.from(b, t.id) }
            }
            // art is set even when it is null, so the service drops the previous track's image.
            art = b
            app?.let { MusicService.sync(it) }
        }
    }
}
