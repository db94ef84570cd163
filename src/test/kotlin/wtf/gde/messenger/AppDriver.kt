package wtf.gde.messenger

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import java.io.File
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import wtf.gde.messenger.stub.StubServer

/** Drives MainActivity against the stub server, as a person would: launch, sign in, find text, tap. */
abstract class AppDriver {
    val stub = StubServer.shared
    @get:Rule val ui = createEmptyComposeRule()
    val prefs by lazy { Prefs(ApplicationProvider.getApplicationContext()) }
    private val open = ArrayList<ActivityScenario<MainActivity>>()

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { open += it }

    @After fun close() = open.forEach { it.close() }

    /** Waits for cond in real time, letting the app's background work (network, files) go on between checks. */
    fun waitFor(ms: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            try { ui.waitUntil(200) { cond() }; return } catch (e: androidx.compose.ui.test.ComposeTimeoutException) {}
            if (System.currentTimeMillis() > end) throw AssertionError("still not so after $ms ms")
            Thread.sleep(50)
        }
    }

    fun waitText(t: String, ms: Long = 10_000) = waitFor(ms) { ui.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    fun gone(t: String) = ui.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isEmpty()

    /** Taps the text, scrolled into view first where it sits in a scrolling list. */
    fun tap(t: String, substring: Boolean = false) = click(ui.onNodeWithText(t, substring))

    /** Taps the last of several such texts: the one on the sheet on top. */
    fun tapLast(t: String) = click(ui.onAllNodesWithText(t).onLast())

    /** Closes the sheet on top with its cross and waits until it is gone. */
    fun closeSheet() {
        val n = ui.onAllNodesWithText("✕").fetchSemanticsNodes().size
        tapLast("✕")
        waitFor { ui.onAllNodesWithText("✕").fetchSemanticsNodes().size < n }
    }

    private fun click(n: SemanticsNodeInteraction) {
        try { n.performScrollTo() } catch (e: AssertionError) {}
        n.performClick()
    }

    /** Types into the text field on top (the last one, in the sheet or dialog above the rest). */
    fun type(t: String) = ui.onAllNodes(hasSetTextAction()).onLast().performTextInput(t)

    /** Signs in with the code the stand-in sign-in service sent; the intro tour is then showing. */
    fun signIn(): ActivityScenario<MainActivity> {
        val sc = launch()
        waitText("Войти")
        tap("Войти")
        waitText("Код из шести цифр")
        type(stub.codeFor(stub.lastNonce)!!)
        waitText("Пропустить")
        return sc
    }

    /** Signs in and skips the tour: the chats list shows. */
    fun signedIn(): ActivityScenario<MainActivity> = signIn().also { tap("Пропустить"); waitText("Общий чат") }

    /** A small JPEG file, as a photo picked from the gallery. */
    fun jpeg(): File = File.createTempFile("photo", ".jpg").also { f ->
        f.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /** Answers the picker that the app opened last with this file. */
    fun ActivityScenario<MainActivity>.pick(f: File) = onActivity { a ->
        val sa = shadowOf(a)
        sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
    }

    /** Opens the settings tab and taps its row. */
    fun settingsRow(row: String) {
        tap("Настройки")
        waitText("Выйти из аккаунта")
        tap(row)
    }

    fun me(): StubServer.Account = stub.accountOf(prefs.token)!!

    fun ActivityScenario<MainActivity>.vm(): AppVm {
        var v: AppVm? = null
        onActivity { v = ViewModelProvider(it)[AppVm::class.java] }
        return v!!
    }
}
