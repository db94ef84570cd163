/*
 * Checks start-up, sign-in, the intro tour and logout by launching MainActivity through the
 * AppDriver helpers, then reading Prefs and the stub's account table. The last test writes a
 * made-up token and introDone into Prefs before launching and expects the app to drop that token.
 */
package wtf.gde.messenger

import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Start, sign-in, intro and the end of a session, through MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
class AppTest : AppDriver() {
    @Test fun startShowsTheSignInScreen() {
        launch()
        waitText("Войти через MAX")
    }

    @Test fun signingInReachesMainShell() {
        signIn()
        assertTrue(stub.accountOf(prefs.token) != null)
        tap("Пропустить")
        waitText("Настройки")
        tap("Настройки")
    }

    @Test fun introShowsOnceAndIsFinished() {
        signIn()
        // The tour takes three taps on "Далее" before "Начать" appears, so a different page count
        // makes this tap fail.
        repeat(3) { tap("Далее") }
        tap("Начать")
        waitFor { gone("Начать") }
        assertTrue(prefs.introDone)
        // The second launch reads the saved introDone flag and so goes straight to the chats with
        // no "Пропустить".
        launch()
        waitText("Чаты")
        assertTrue(gone("Пропустить"))
    }

    @Test fun logoutReturnsToSignIn() {
        val sc = signIn()
        val token = prefs.token
        // Logout goes through the view model directly, and afterwards the stub no longer maps the
        // old token to an account.
        sc.vm().logout()
        waitText("Войти через MAX")
        assertNull(prefs.token)
        assertNull(stub.accountOf(token))
    }

    @Test fun aRejectedTokenReturnsToSignIn() {
        prefs.token = "stale"
        prefs.introDone = true
        launch()
        waitText("Войти через MAX")
        assertNull(prefs.token)
    }
}
