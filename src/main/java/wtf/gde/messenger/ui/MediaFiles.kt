/*
 * Media handling for messages: a cache of server files, preparing picked files to send, the router
 * for tapped mentions, and the voice and video-circle bubbles. MediaPrep turns content URIs into
 * AppVm.Outgoing, with photos re-encoded and videos sent as read. VoiceBubble draws a waveform
 * from the message's peaks string and drives the shared AudioPlayer, marking the message played on
 * the first tap. VideoCircle fetches its file on the IO dispatcher and plays it in a TextureView.
 * The MediaPlayer sits in a one-slot holder shared by the surface listener, the dispose effect and
 * the volume effect, while CircleHub.soundId picks the one circle that plays with sound.
 */
package wtf.gde.messenger.ui

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.Msg
import wtf.gde.messenger.Net
import wtf.gde.messenger.s

/** Media files fetched from the server into the cache, each under its own name. */
object MediaFiles {
    /** The cached copy of path, fetched once; the file is absent when the server had none to give. */
    fun fetch(ctx: Context, path: String, name: String): File {
        // The cache file is named by name alone, so two paths given the same name share one file.
        val f = File(ctx.cacheDir, name)
        // length() is 0 both for a missing file and an empty one, and only then is the server
        // asked. If Net.bytes gives null, nothing is written and the next call asks again.
        if (f.length() == 0L) Net.bytes(path)?.let { f.writeBytes(it) }
        // The returned file may not exist; callers check its length.
        return f
    }
}

/** Picked files made ready to send: photos turned upright as JPEG, at most 1600 px on the long side (loadOriented); videos as they are. */
object MediaPrep {
    /**
     * Each URI gives one Outgoing or, on any exception, a call to onErr and no entry. A failing
     * file is dropped without stopping the rest.
     */
    fun prepare(ctx: Context, uris: List<Uri>, onErr: (String) -> Unit): List<AppVm.Outgoing> = uris.mapNotNull { u ->
        try {
            // A type the resolver cannot give reads as "", which takes the photo path below.
            val mime = ctx.contentResolver.getType(u).orEmpty()
            if (mime.startsWith("video")) {
                // The whole video is read into memory. A null stream throws at !!, which the catch
                // below turns into an error.
                val bytes = ctx.contentResolver.openInputStream(u)!!.use { it.readBytes() }
                val r = MediaMetadataRetriever().apply { setDataSource(ctx, u) }
                // Missing or non-numeric metadata reads as 0.
                fun meta(k: Int) = runCatching { r.extractMetadata(k)?.toIntOrNull() }.getOrNull() ?: 0
                // The duration comes in milliseconds and is cut down to whole seconds: 12 500 ms
                // gives 12.
                AppVm.Outgoing(bytes, mime, meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH),
                    meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT), meta(MediaMetadataRetriever.METADATA_KEY_DURATION) / 1000)
                    .also { runCatching { r.release() } }
            } else {
                // A photo that cannot be decoded throws, so it ends in the same error path.
                val sc = loadOriented(ctx, u, 1600) ?: throw IllegalArgumentException()
                val out = ByteArrayOutputStream()
                // JPEG quality 85 out of 100.
                sc.compress(Bitmap.CompressFormat.JPEG, 85, out)
                // The size sent is that of the scaled bitmap, not of the original, and photos get
                // a duration of 0.
                AppVm.Outgoing(out.toByteArray(), "image/jpeg", sc.width, sc.height, 0)
            }
        } catch (e: Exception) { onErr("Этот файл не отправить"); null }
    }
}

/** Opens the profile that a tapped @mention names; the conversation screen points it at its AppVm. */
object MentionRouter {
    /**
     * Until the conversation screen sets it, a tapped mention does nothing.
     */
    var open: (String) -> Unit = {}
}

/** A voice message: play or pause, its waveform (peaks, one base36 digit a bar) and its length. */
@Composable
fun VoiceBubble(m: Msg, mine: Boolean, onError: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // A message with no attachment draws nothing.
    val id = m.att?.id ?: return
    // Only one voice message shows as playing: the one whose id AudioPlayer holds.
    val playing = AudioPlayer.playingId == id
    // With no peaks stored, 40 zero bars give a flat waveform.
    val peaks = m.raw.s("peaks").ifEmpty { "0".repeat(40) }
    val fg = if (mine) Color.White else Blue
    Row(Modifier.padding(vertical = 2.dp), Arrangement.spacedBy(10.dp), Alignment.CenterVertically) {
        Box(Modifier.size(40.dp).clip(CircleShape).background(fg.copy(alpha = 0.25f)).clickable {
            // The first tap on an unplayed message records its id locally and marks it played;
            // playback toggles on every tap.
            if (Played.unplayed(m)) { Played.local += m.id; Played.mark(m) }
            AudioPlayer.toggle(scope, ctx, id, onError)
        }, contentAlignment = Alignment.Center) { Text(if (playing) "❚❚" else "▶", color = fg, fontSize = 16.sp) }
        Column {
            Row(Modifier.height(26.dp), Arrangement.spacedBy(2.dp), Alignment.Bottom) {
                peaks.forEachIndexed { i, ch ->
                    val lit = playing && i < peaks.length * AudioPlayer.progress
                    // The height runs from 3 dp for digit 0 up to 26 dp for 'z' (35), which fills
                    // the row. Integer maths: digit 10 gives 3 + 230 / 35 = 3 + 6 = 9 dp. A
                    // character that is not base36 counts as 0.
                    Box(Modifier.width(3.dp).height((3 + (ch.digitToIntOrNull(36) ?: 0) * 23 / 35).dp).clip(CircleShape)
                        .background(if (lit || !playing) fg else fg.copy(alpha = 0.4f)))
                }
            }
            // The length is in seconds: 75 shows as "1:15". A dot follows on other people's
            // messages not yet played.
            val d = m.att.dur
            Text("%d:%02d".format(d / 60, d % 60) + if (Played.unplayed(m) && !mine) " •" else "", color = if (mine) Color(0xB3FFFFFF) else Muted, fontSize = 12.sp)
        }
    }
}

/** A video circle: fetched once, played muted; a tap gives it the sound, and one that ended plays again. */
@Composable
fun VideoCircle(m: Msg, mine: Boolean, onOpen: (String) -> Unit) {
    val ctx = LocalContext.current
    val id = m.att?.id ?: return
    // The state is keyed by id, so a row reused for another message starts over with no file and
    // not ended.
    var file by remember(id) { mutableStateOf<File?>(null) }
    val ended = remember(id) { mutableStateOf(false) }
    // A circle has sound only while CircleHub.soundId holds its id. Since soundId holds one id,
    // giving sound to one circle takes it from the last.
    val loud = remember(id) { derivedStateOf { CircleHub.soundId == id } }
    // An empty or missing file is dropped, so the circle keeps showing "…".
    LaunchedEffect(id) { file = withContext(Dispatchers.IO) { fetchCircleVideo(ctx, id) }.takeIf { it.length() > 0 } }
    Box(Modifier.size(200.dp).clip(CircleShape).background(if (mine) MineB else Card2).clickable {
        // A tap on an ended circle plays it again. Otherwise it toggles sound: a loud circle sets
        // soundId to "", and a muted one claims it.
        if (ended.value) ended.value = false else CircleHub.soundId = if (loud.value) "" else id
    }, contentAlignment = Alignment.Center) {
        val f = file
        // The player view exists only while there is a file and playback has not ended; an ended
        // circle shows "▶" instead.
        if (f != null && !ended.value) {
            // A one-slot array holds the MediaPlayer so that the listener, the dispose effect and
            // the volume effect all reach the same instance.
            val holder = remember(id) { arrayOfNulls<MediaPlayer>(1) }
            // The listener gets the file, the holder, the loud and ended states and the view
            // itself.
            AndroidView({ TextureView(it).apply { surfaceTextureListener = VideoCircleSurfaceListener(f, holder, loud, this, id, ended) } }, Modifier.fillMaxSize())
            // The dispose result for this circle gets the same holder as the listener.
            DisposableEffect(id) { VideoCircleDisposeResult(id, holder) }
            // The volume is set again whenever loud changes; before the player exists the slot is
            // null and nothing is set.
            LaunchedEffect(loud.value) { val v = if (loud.value) 1f else 0f; holder[0]?.setVolume(v, v) }
        } else Text(if (f == null) "…" else "▶", color = Color.White, fontSize = 36.sp)
    }
}
