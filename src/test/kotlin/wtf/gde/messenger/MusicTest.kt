/*
 * These tests cover the music tab through the UI against the stub, where tracks, likes, skips and
 * albums are read back from the stub. They also cover MusicPlayer's queue rules by calling it
 * directly. ShadowMediaPlayer stands in for playback, and its media info provider sets every
 * source's duration. MusicPlayer lives on past a screen, so each test stops it afterwards to keep
 * the next test's queue and wake lock clean. Parts of the player run on its own main-thread scope,
 * so some steps idle or sleep before checking.
 */
package wtf.gde.messenger

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.util.DataSource
import wtf.gde.messenger.stub.StubServer
import wtf.gde.messenger.ui.MTrack
import wtf.gde.messenger.ui.MusicPlayer

/** The music tab against the stub: upload, home, playback through the queue, likes, albums; the player's queue rules. */
@RunWith(RobolectricTestRunner::class)
class MusicTest : AppDriver() {
    /**
     * Every source reports 180 000 ms, which is 180 s.
     */
    @Before fun player() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(180_000, 0) }
    @After fun stop() = MusicPlayer.stopAll()   // the player outlives the screen, as in the app

    /**
     * Registers a 180-second track of 64 bytes (0 to 63) for the owner under an id from
     * stub.hex(6), so the UI can list and stream it.
     */
    private fun track(owner: StubServer.Account, title: String) =
        StubServer.Track(stub.hex(6), owner.pub, title, owner.name, 180, ByteArray(64) { it.toByte() }, "audio/mpeg").also { stub.tracks[it.id] = it }

    @Test fun anUploadedTrackAppearsOnHomeAndPlaysAndIsLiked() {
        val sc = signedIn()
        tap("Музыка")
        waitText("Загрузить трек")
        tap("Загрузить трек")
        waitText("Кабинет артиста")
        tap("Загрузить трек")
        waitText("Выбрать аудиофайл")
        tap("Выбрать аудиофайл")
        // The file is named "Artist - Title.mp3". The upload splits that name: the title field
        // reads "Летняя песня" and the artist saved is "Ансамбль Двор".
        val f = File(File.createTempFile("mus", "").parentFile, "Ансамбль Двор - Летняя песня.mp3").apply { writeBytes(ByteArray(2048) { (it * 7).toByte() }) }
        sc.pick(f)
        waitText("Летняя песня")
        // Clearing the title makes publishing refuse with a message, and typing the title back
        // lets it through.
        ui.onAllNodes(hasSetTextAction()).onFirst().performTextClearance()
        tap("Опубликовать")
        waitText("Нужно название трека")
        ui.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Летняя песня")
        tap("Опубликовать")
        waitFor { stub.tracks.values.any { it.owner == me().pub } }
        val t = stub.tracks.values.single { it.owner == me().pub }
        assertEquals("Ансамбль Двор", t.artist)
        assertTrue(t.bytes.contentEquals(f.readBytes()))
        ui.onNodeWithContentDescription("К музыке").performClick()
        waitText("Новинки")
        // onFirst takes the home list's entry, and later the mini player with the same title is
        // reached with tapLast.
        ui.onAllNodesWithText("Летняя песня").onFirst().performClick()
        waitFor { MusicPlayer.isPlaying && MusicPlayer.current?.id == t.id }
        tapLast("Летняя песня")   // the mini player opens the player
        waitText("♡ 0")
        tap("♡ 0")
        Thread.sleep(1500)   // the player's own main-thread scope resumes only once the test thread lets it (see SettingsTest)
        ui.waitForIdle()
        waitFor { me().pub in t.likes }
        waitText("♥ 1")
    }

    @Test fun nextAndPrevMoveThroughTheArtistsQueueAndASkipIsReported() {
        signedIn()
        val dj = stub.account("Диджей Очередь")
        val ts = listOf("Первая", "Вторая", "Третья").map { track(dj, it) }
        tap("Музыка")
        waitText("Поиск")
        tap("Поиск")
        type("Очередь")
        waitText("Вторая")
        tap("Вторая")
        waitFor { MusicPlayer.current?.id == ts[1].id }
        tapLast("Вторая")
        waitText("♡ 0")
        tapLast("Диджей Очередь")   // the player's artist link opens the artist's page
        waitText("Вперемешку")
        tap("Слушать")
        // "Слушать" plays the artist's queue newest first, so Третья, made last, starts.
        waitFor { MusicPlayer.current?.id == ts.last().id }   // newest first
        // The controls sit in the player dialog and may need scrolling into view.
        ui.onNode(hasContentDescription("Дальше") and hasAnyAncestor(isDialog())).performScrollTo().performClick()
        waitFor { MusicPlayer.current?.id == ts[1].id }
        // Moving on counts a skip on the track that was left.
        waitFor { ts.last().skips == 1 }
        ui.onNode(hasContentDescription("Назад") and hasAnyAncestor(isDialog())).performScrollTo().performClick()
        waitFor { MusicPlayer.current?.id == ts.last().id }
    }

    @Test fun anAlbumIsSavedAndDeleted() {
        signedIn()
        track(me(), "Трек для альбома")
        tap("Музыка")
        waitText("Кабинет артиста")
        tap("Кабинет артиста")
        waitText("Собрать альбом")
        tap("Собрать альбом")
        waitText("Название альбома")
        type("Дебют")
        waitText("☐")   // the own tracks to choose from have loaded
        tapLast("Трек для альбома")
        waitText("☑")
        tap("Сохранить")
        waitFor { stub.albums.values.any { it.optString("owner") == me().pub } }
        waitText("Удалить альбом")
        tap("Удалить альбом")
        // The confirmation's own "Удалить" button.
        tapLast("Удалить")
        waitFor { stub.albums.values.none { it.optString("owner") == me().pub } }
    }

    @Test fun aTrackThatCannotStreamPlaysFromItsFileAwakeButStaysPausedIfPausedDuringTheDownload() {
        signedIn()
        val t = track(stub.account("Диджей Файл"), "С диска")
        // the stream is refused; the downloaded file plays (90 s, so its preparing shows)
        ShadowMediaPlayer.addException(DataSource.toDataSource(Net.mediaUrl("/api/mod/music/file/${t.id}")), IOException("refused"))
        // 90 s sets the file apart from the default 180 s, so the duration shows which source is
        // playing.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(90_000, 0) }
        MusicPlayer.play(listOf(MTrack(t.id, t.title, t.artist, "k", 180f, "", 0, 0, 0, false, 0)), 0, "test", "")
        // Clears the wake locks, so the check below sees only one taken afterwards.
        ShadowPowerManager.clearWakeLocks()   // the stream's player had one
        // Pauses while the file is still downloading, and the file must then stay paused.
        MusicPlayer.pause()
        waitFor { ui.waitForIdle(); MusicPlayer.duration == 90f }   // the player's main-thread scope runs when idled (see SettingsTest)
        assertFalse(MusicPlayer.isPlaying)
        // A wake lock was taken for the file's player.
        assertNotNull(ShadowPowerManager.getLatestWakeLock())
        MusicPlayer.toggle()
        assertTrue(MusicPlayer.isPlaying)
    }

    @Test fun droppingAnEarlierTrackKeepsTheCurrentOneAndPrevLateRestarts() {
        MusicPlayer.init(ApplicationProvider.getApplicationContext())
        val q = (1..4).map { MTrack("t$it", "T$it", "A", "k", 180f, "", 0, 0, 0, false, 0) }
        // Starts at index 2, which is t3.
        MusicPlayer.play(q, 2, "test", "")
        // Dropping t1, which comes before the current track, moves the index from 2 to 1 while t3
        // keeps playing.
        MusicPlayer.drop("t1")
        assertEquals("t3", MusicPlayer.current?.id)
        assertEquals(1, MusicPlayer.index)
        MusicPlayer.elapsed = 10f
        // With 10 s elapsed, prev restarts the current track instead of going back, so elapsed
        // returns to 0.
        MusicPlayer.prev()
        assertEquals("t3", MusicPlayer.current?.id)
        assertEquals(0f, MusicPlayer.elapsed)
        MusicPlayer.stopAll()
    }
}
