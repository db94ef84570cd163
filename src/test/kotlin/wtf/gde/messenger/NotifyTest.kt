/*
 * Checks the background side of the app under Robolectric, using AppDriver's helpers and the
 * shared stub. The notification test signs in, closes the activity, and starts NotifyService. It
 * then has the stub post a DM from a fresh account and finds the notification by its text.
 * Launching MainActivity from that notification's saved intent must open the chat. The boot test
 * checks that BootReceiver starts nothing while signed out and starts NotifyService once signed
 * in. The proxy test sends an HTTPS request through DnsProxy's local port.
 */
package wtf.gde.messenger

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import wtf.gde.messenger.stub.dmKey
import wtf.gde.messenger.stub.say

/** Notifications in the background, the start after boot, and the local DNS proxy. */
@RunWith(RobolectricTestRunner::class)
class NotifyTest : AppDriver() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Test fun aMessageBecomesANotificationWhoseTapOpensThatChat() {
        val sc = signedIn()
        val me = me()
        // The activity is closed before the service starts, so the message arrives with no screen
        // open.
        sc.close()
        val svc = Robolectric.buildService(NotifyService::class.java).create().startCommand(0, 1).get()
        // Waits for the service to bring prefs.lastNotify to 0 or more before the stub sends the
        // message.
        waitFor { prefs.lastNotify >= 0 }
        val bob = stub.account("Боб")
        stub.say(bob, stub.dmKey(bob.pub, me.pub), JSONObject().put("kind", "text").put("text", "Ты где?"))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor { nm.allNotifications.any { it.extras.getString(Notification.EXTRA_TEXT) == "Ты где?" } }
        val n = nm.allNotifications.first { it.extras.getString(Notification.EXTRA_TEXT) == "Ты где?" }
        assertEquals("Боб", n.extras.getString(Notification.EXTRA_TITLE))
        svc.onDestroy()
        // savedIntent is the Intent the notification's tap would fire. Launching with it must make
        // the current conversation Bob's DM.
        val tap = ActivityScenario.launch<MainActivity>(shadowOf(n.contentIntent).savedIntent)
        waitText("Ты где?")
        assertEquals(Conv('d', bob.pub), tap.vm().cur)
        tap.close()
    }

    @Test fun afterBootTheServiceRunsWhileSignedIn() {
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // While signed out, the boot broadcast must start no service.
        assertNull(shadowOf(app).nextStartedService)
        signedIn().close()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val started = shadowOf(app).nextStartedService
        assertEquals(NotifyService::class.java.name, started.component!!.className)
        // Reset to -1 so the wait below passes only after this service run writes the value again.
        prefs.lastNotify = -1
        val svc = Robolectric.buildService(NotifyService::class.java, started).create().startCommand(0, 1).get()
        waitFor { prefs.lastNotify >= 0 }
        svc.onDestroy()
    }

    @Test fun aConnectThroughDnsProxyReachesTheStubServer() {
        val port = DnsProxy.start()
        assertEquals(port, DnsProxy.port)
        val cli = OkHttpClient.Builder().proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port))).build()
        // Net.token is not used by this bare client, so the stub's 401 shows the request reached
        // it through the proxy.
        val code = cli.newCall(Request.Builder().url("https://" + Net.HOSTS[0] + "/api/mod/me").build()).execute().use { it.code }
        assertEquals(401, code)
    }
}
