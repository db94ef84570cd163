/*
 * Exercises the app's HTTP layer against the shared stub server under Robolectric. signIn runs the
 * handshake: startLoginRequest gives a nonce, the stub supplies its code, and verifying it through
 * loginPost yields a token. Tests store that token in Net.token before calling Net.get.
 * StubServer.shared keeps its state across tests, so any test that changes it must restore it. The
 * checks cover a good token, wrong and expired codes, a bad token, mirror failover, and a 404 that
 * carries an error, plus AppVm.call's fail and toast path.
 */
package wtf.gde.messenger

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import android.os.Looper.getMainLooper
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import wtf.gde.messenger.stub.StubServer

/** Net and the sign-in requests, as the app calls them, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class NetTest {
    private val stub = StubServer.shared

    /**
     * The failure callback throws, so a refused code fails the test at once. The success callback
     * captures the token; if it never ran, the empty starting value would be returned.
     */
    private fun signIn(): String = runBlocking {
        val nonce = startLoginRequest("").s("nonce")
        var token = ""
        loginPost({ throw AssertionError(it) }, { token = it.s("token") }, "/api/auth/verify",
            JSONObject().put("nonce", nonce).put("code", stub.codeFor(nonce)))
        token
    }

    @Test fun signInGivesATokenThatMeAccepts() {
        Net.token = signIn()
        val me = Me.from(Net.get("/api/mod/me"))
        assertEquals(stub.accountOf(Net.token)!!.pub, me.pub)
    }

    @Test fun wrongAndDeadCodesFailWithTheirMessages() = runBlocking {
        val nonce = startLoginRequest("max").s("nonce")
        val fails = ArrayList<String>()
        // Six wrong codes on one nonce: the first reply must be the plain wrong-code message, and
        // by the sixth the code must be reported as expired.
        repeat(6) { loginPost({ fails += it }, { throw AssertionError("signed in") }, "/api/auth/verify",
            JSONObject().put("nonce", nonce).put("code", "000000x")) }
        assertEquals("Неверный код", fails.first())
        assertTrue(fails.last().contains("устарел"))
        // Polling the nonce afterwards gives the same expiry error, so the nonce itself is dead
        // and not just the last reply.
        assertTrue(pollLoginRequest(nonce).s("error").contains("устарел"))
    }

    @Test(expected = AuthException::class)
    fun aBadTokenGivesAuthException() {
        Net.token = "nope"
        Net.get("/api/mod/me")
    }

    @Test fun aFailingMirrorMovesTheCallToTheNext() {
        Net.token = signIn()
        // The finally block clears stub.down, because the stub is shared and a leftover down port
        // would break later tests.
        try {
            for (m in stub.mirrors) {
                // Only one mirror is marked down per pass, so each call must still be answered
                // through one of the others.
                stub.down.clear(); stub.down += m.port
                assertNotNull(Me.from(Net.get("/api/mod/me")).pub)
            }
            // With every mirror down, the test expects ApiException with code 0 rather than an
            // HTTP status.
            stub.down.addAll(stub.mirrors.map { it.port })
            val e = runCatching { Net.get("/api/mod/me") }.exceptionOrNull() as ApiException
            assertEquals(0, e.code)
        } finally { stub.down.clear() }
    }

    @Test fun aNotFoundWithAnErrorIsFinalNotAnotherMirror() {
        Net.token = signIn()
        // A 404 with an error body must end as ApiException carrying the server's message, not
        // move on to another mirror.
        val e = runCatching { Net.get("/api/mod/profile/nobody") }.exceptionOrNull() as ApiException
        assertEquals(404, e.code)
        assertEquals("Профиль не найден", e.message)
    }

    @Test fun vmCallSendsAnErrorFieldToFailAndNeverToDone() {
        val vm = AppVm(ApplicationProvider.getApplicationContext())
        Net.token = signIn()
        var failed = ""
        // The handle "x" is shorter than the allowed length, so the server answers with an error.
        // The first call has a fail callback and must call it instead of done. The second call has
        // none, and the test expects the same message in vm.toast.
        vm.call("/api/mod/handle", JSONObject().put("handle", "x"), { failed = it }) { throw AssertionError("done ran") }
        vm.call("/api/mod/handle", JSONObject().put("handle", "x")) { throw AssertionError("done ran") }
        val until = System.currentTimeMillis() + 5000
        // Pumps Robolectric's main looper every 20 ms for up to 5 s so posted callbacks can run.
        // If time runs out, the asserts below fail.
        while ((failed.isEmpty() || vm.toast == null) && System.currentTimeMillis() < until) { shadowOf(getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(failed.startsWith("От 3 до 32"))
        assertEquals(failed, vm.toast)
    }
}
