/*
 * Mic replaces Robolectric's MediaRecorder shadow and keeps the last output path in a static
 * field. speak() writes the fixed sound bytes there, as a microphone would. Mic.last is shared by
 * every recorder and overwritten by each new recording. VoiceTest grants RECORD_AUDIO and makes
 * Robolectric's player report 3000 ms for any source. Its tests cover sending a recorded voice
 * message, and playing Bob's message, which must be downloaded into the cache and marked played on
 * the stub. A circle video is recorded through CircleCameraStandIn, and VoiceRecorder's pause
 * draft is tested directly.
 */
package wtf.gde.messenger

import android.Manifest
import android.app.Application
import android.media.MediaRecorder
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import androidx.camera.video.CircleCameraStandIn
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import wtf.gde.messenger.stub.dmKey
import wtf.gde.messenger.stub.say
import wtf.gde.messenger.ui.AudioPlayer
import wtf.gde.messenger.ui.VoiceRecorder

/** The microphone: Robolectric's recorder, which keeps where the recording goes so that speak() can fill it. */
@Implements(MediaRecorder::class)
class Mic : ShadowMediaRecorder() {
    /**
     * Calls super first so the shadow keeps its own bookkeeping, then records the path for
     * speak().
     */
    @Implementation override fun setOutputFile(path: String) { super.setOutputFile(path); last = path }
    /**
     * A single static value: it is empty before any recording and always holds the newest path.
     */
    companion object { var last = "" }
}

/** Voice messages: recorded on the microphone, sent, played from the server (Robolectric's player), marked played. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Mic::class])
class VoiceTest : AppDriver() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * 4000 patterned bytes, so byte-for-byte comparisons catch a truncated or mixed-up file.
     */
    private val sound = ByteArray(4000) { (it * 7).toByte() }

    @Before fun devices() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Every source reports a 3000 ms duration with no preparation delay, matching the 3-second
        // voice message below.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
    }

    /** What the microphone would write into the recording that is under way. */
    private fun speak() = File(Mic.last).writeBytes(sound)

    @Test fun aRecordedVoiceMessageIsSentAndAnotherPlaysAndIsMarkedPlayed() {
        signedIn()
        val bob = stub.account("Боб")
        val dm = stub.dmKey(bob.pub, me().pub)
        stub.files["bobvoice"] = sound to "audio/mp4"
        // Bob's message carries 40 peaks and pl false; the last wait expects pl to turn true after
        // it plays.
        stub.say(bob, dm, JSONObject().put("kind", "voice").put("peaks", "0123456789abcdefghijklmnopqrstuvwxyz0123").put("pl", false)
            .put("att", JSONObject().put("id", "bobvoice").put("t", "voice").put("dur", 3)))
        waitText("[voice]")
        tap("Боб")
        waitText("0:03")
        tap("🎤")
        waitText("Запись")
        speak()
        // Keeps the recording going for over a second, so it is long enough to send.
        Thread.sleep(1100)
        tap("Отправить")
        // apub marks the author, so this waits for a voice message from this account and not
        // Bob's.
        waitFor { stub.chats[dm]!!.any { it.optString("kind") == "voice" && it.optString("apub") == me().pub } }
        val sent = stub.chats[dm]!!.last()
        assertArrayEquals(sound, stub.files[sent.getJSONObject("att").getString("id")]!!.first)
        assertEquals(40, sent.getString("peaks").length)
        // Taps the first play button; the cached file checked next is Bob's.
        ui.onAllNodesWithText("▶")[0].performClick()
        // The downloaded voice is cached as voice_ followed by the attachment id.
        val got = File(app.cacheDir, "voice_bobvoice")
        waitFor { got.length() > 0 }
        assertArrayEquals(sound, got.readBytes())
        Thread.sleep(300)
        ui.waitForIdle()
        assertEquals("bobvoice", AudioPlayer.playingId)
        waitFor { stub.chats[dm]!!.first().optBoolean("pl") }
    }

    @Test fun aRecordedCircleIsSentAndPlaysFromTheServer() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        CircleCameraStandIn.install()
        signedIn()
        val kim = stub.account("Ким Кружок")
        val dm = stub.dmKey(kim.pub, me().pub)
        stub.say(kim, dm, JSONObject().put("kind", "text").put("text", "Запиши кружок"))
        waitText("Запиши кружок")
        tap("Ким Кружок")
        waitText("⭕")
        tap("⭕")
        waitText("Запись")
        tap("Запись")
        waitText("Стоп")
        // Records for over a second, so the sent circle's dur is at least 1.
        Thread.sleep(1200)
        tap("Стоп")
        waitText("Отправить")
        tap("Отправить")
        waitFor { stub.chats[dm]!!.any { it.optString("kind") == "video" && it.optString("apub") == me().pub } }
        val sent = stub.chats[dm]!!.last().getJSONObject("att")
        assertArrayEquals(CircleCameraStandIn.video, stub.files[sent.getString("id")]!!.first)
        assertTrue(sent.optInt("dur") >= 1)
        val got = File(app.cacheDir, "circ_" + sent.getString("id"))   // VideoCircle fetched it to play
        waitFor { got.length() > 0 }
        assertArrayEquals(CircleCameraStandIn.video, got.readBytes())
    }

    @Test fun aPausedRecordingIsADraftOnlyWhenLongEnough() {
        val r = VoiceRecorder(app)
        assertTrue(r.start())
        // Pausing straight after starting gives no draft, because the recording is too short.
        assertNull(r.pause())
        assertTrue(r.start())
        repeat(5) { r.tick() }
        speak()
        Thread.sleep(1100)
        val d = r.pause()!!
        // After 1.1 s and five ticks, the draft is 1 second long, has 40 zero peaks, and holds
        // exactly the bytes speak() wrote.
        assertEquals(1, d.dur)
        assertEquals("0".repeat(40), d.peaks)
        assertArrayEquals(sound, d.file.readBytes())
    }
}
