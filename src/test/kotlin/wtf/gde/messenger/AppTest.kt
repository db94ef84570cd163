package wtf.gde.messenger

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import wtf.gde.messenger.stub.StubServer

/** Start, sign-in, intro and the end of a session, through MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val stub = StubServer.shared
    @get:Rule val ui = createEmptyComposeRule()
    private val prefs by lazy { Prefs(ApplicationProvider.getApplicationContext()) }

    private val open = ArrayList<ActivityScenario<MainActivity>>()

    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { open += it }

    @After fun close() = open.forEach { it.close() }

    private fun ComposeTestRule.waitText(t: String) = waitUntil(10_000) {
        onAllNodes(androidx.compose.ui.test.hasText(t)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun ComposeTestRule.gone(t: String) = onAllNodes(androidx.compose.ui.test.hasText(t)).fetchSemanticsNodes().isEmpty()

    private fun signIn(): ActivityScenario<MainActivity> {
        val sc = launch()
        ui.waitText("Войти")
        ui.onNodeWithText("Войти").performClick()
        ui.waitText("Код из шести цифр")
        ui.onNode(hasSetTextAction()).performTextInput(stub.codeFor(stub.lastNonce)!!)
        ui.waitText("Пропустить")
        return sc
    }

    @Test fun startShowsTheSignInScreen() {
        launch()
        ui.waitText("Войти через MAX")
    }

    @Test fun signingInReachesMainShell() {
        signIn()
        assertTrue(stub.accountOf(prefs.token) != null)
        ui.onNodeWithText("Пропустить").performClick()
        ui.waitText("Настройки")
        ui.onNodeWithText("Настройки").performClick()
    }

    @Test fun introShowsOnceAndIsFinished() {
        signIn()
        repeat(3) { ui.onNodeWithText("Далее").performClick() }
        ui.onNodeWithText("Начать").performClick()
        ui.waitUntil(5_000) { ui.gone("Начать") }
        assertTrue(prefs.introDone)
        launch()
        ui.waitText("Чаты")
        assertTrue(ui.gone("Пропустить"))
    }

    @Test fun logoutReturnsToSignIn() {
        val sc = signIn()
        val token = prefs.token
        sc.onActivity { ViewModelProvider(it)[AppVm::class.java].logout() }
        ui.waitText("Войти через MAX")
        assertNull(prefs.token)
        assertNull(stub.accountOf(token))
    }

    @Test fun aRejectedTokenReturnsToSignIn() {
        prefs.token = "stale"
        prefs.introDone = true
        launch()
        ui.waitText("Войти через MAX")
        assertNull(prefs.token)
    }
}
