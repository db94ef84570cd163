/*
 * These Robolectric tests drive MainActivity through the AppDriver helpers, such as signedIn, tap,
 * waitText and waitFor. Each test prepares state directly on the stub server: accounts, messages
 * said by other accounts, aliases and the mirrors' dispatchers. It then acts through the UI and
 * checks the view model that sc.vm() returns. The last test skips the UI. It builds AppVm objects
 * on the application context and reads Prefs, to check that pins and mutes survive into a fresh
 * AppVm.
 */
package wtf.gde.messenger

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextClearance
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import wtf.gde.messenger.stub.dmKey
import wtf.gde.messenger.stub.say
import wtf.gde.messenger.ui.chatItems

/** The chats list, people and contacts, profiles: through MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
class ChatsTest : AppDriver() {
    /**
     * Builds the body of a plain text message, the form that stub.say takes as its payload.
     */
    private fun text(t: String) = JSONObject().put("kind", "text").put("text", t)

    @Test fun anotherAccountsMessageMakesAThreadThatOpens() {
        val sc = signedIn()
        val bob = stub.account("Боб")
        stub.say(bob, stub.dmKey(bob.pub, me().pub), text("Привет от Боба"))
        stub.say(bob, stub.dmKey(bob.pub, me().pub), text("Ты тут?"))
        waitText("Ты тут?")
        // Two messages were said, so the list is expected to show the figure 2 beside Bob's
        // thread.
        waitText("2")
        tap("Боб")
        // The DM conversation is keyed by Bob's key. Tapping his thread must make it the view
        // model's current conversation.
        assertEquals(Conv('d', bob.pub), sc.vm().cur)
    }

    @Test fun leavingTheListWhileItLoadsShowsNoMessage() {
        // The list's answer comes slowly, so the chat is opened and the tab left while its request is under way.
        val fast = stub.mirrors.map { m -> m.dispatcher.also { d -> m.dispatcher = object : Dispatcher() {
            // Each mirror's old dispatcher still produces the answer, and the wrapper then sleeps
            // 1.5 s only for paths under /api/mod/dm, so the list's reply arrives late but intact.
            // fast keeps the old dispatchers so that finally can put them back for later tests.
            override fun dispatch(request: RecordedRequest) = d.dispatch(request).also { if (request.path!!.startsWith("/api/mod/dm")) Thread.sleep(1500) }
        } } }
        try {
            val sc = signedIn()
            tap("Общий чат")
            waitFor { sc.vm().cur != null }
            tap("‹")
            waitText("Люди")
            tap("Маркет")
            // waitFor has to time out for the test to pass. runCatching turns the 3000 ms timeout
            // into a failure result, so the assertion holds only if no toast appeared after the
            // tab was left.
            assertTrue(runCatching { waitFor(3000) { sc.vm().toast != null } }.isFailure)
        } finally { stub.mirrors.zip(fast).forEach { (m, d) -> m.dispatcher = d } }
    }

    @Test fun searchFindsAPersonAndAnEmptySearchShowsNone() {
        val sc = signedIn()
        val ann = stub.account("Анна Искомая")
        val kim = stub.account("Ким")
        // The stub holds this account's alias for Kim, and the people list must show that alias
        // rather than Kim's own name.
        stub.aliases[me().pub] = mutableMapOf(kim.pub to "Ким с работы")
        tap("Люди")
        waitText("Ким с работы")
        // The query is lower case while the name is capitalised, so finding Anna shows the search
        // ignores case.
        type("искомая")
        waitText("Анна Искомая")
        ui.onNode(hasSetTextAction()).performTextClearance()
        type("нет такого имени")
        waitText("Никого не нашли")
        ui.onNode(hasSetTextAction()).performTextClearance()
        waitText("Ким с работы")
        tap("Ким с работы")
        assertEquals(Conv('d', kim.pub), sc.vm().cur)
        // Anna exists only to be found. This line just uses her, and the search result above is
        // the real check.
        assertTrue(ann.pub.isNotEmpty())
    }

    @Test fun aProfileOpensAndCloses() {
        val sc = signedIn()
        val eva = stub.account("Ева").apply { about = "Пишу музыку"; handle = "eva_music" }
        sc.vm().openProfile(eva.pub)
        waitText("Пишу музыку")
        tap("@eva_music")
        val clip = ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(android.content.ClipboardManager::class.java)
        // Tapping the handle copies a link made from it, here the base address with #@ and the
        // handle appended.
        assertEquals("https://chat.app.example/#@eva_music", clip.primaryClip!!.getItemAt(0).text)
        tap("✕")
        waitFor { gone("Пишу музыку") }
        sc.vm().openProfile(eva.pub)
        waitText("Пишу музыку")
        tap("Написать")
        waitFor { gone("Пишу музыку") }
        // "Написать" both closes the profile, leaving it null, and opens the DM with Eva.
        assertNull(sc.vm().profile)
        assertEquals(Conv('d', eva.pub), sc.vm().cur)
    }

    @Test fun pinnedChatsComeFirstAndPinsAndMutesAreKept() {
        val vm = AppVm(ApplicationProvider.getApplicationContext())
        // Builds a DmThread whose peer key and name are both the given string and whose timestamp
        // is ts. Every other field is empty, zero or false.
        val p = { pub: String, ts: Long -> DmThread(Peer(pub, pub, "", false, null, null, null, ""), ts, "", "text", 0, false) }
        vm.threads = listOf(p("old", 10), p("new", 20))
        vm.groups = listOf(Grp("g1", "Группа", 2, "", "text", 5, 3))
        // Expected order: the general chat "g:" first, then DMs newest first (ts 20 before 10),
        // then the group "p:g1".
        assertEquals(listOf("g:", "d:new", "d:old", "p:g1"), chatItems(vm).map { it.c.key })
        vm.togglePin("p:g1")
        vm.toggleMute("d:old")
        // Pinning lifts "p:g1" above even "g:", while muting "d:old" leaves its place unchanged.
        assertEquals(listOf("p:g1", "g:", "d:new", "d:old"), chatItems(vm).map { it.c.key })
        // A second AppVm reads pins and mutes back from storage, which shows the toggles were
        // saved.
        val again = AppVm(ApplicationProvider.getApplicationContext())
        assertEquals(setOf("p:g1"), again.pins)
        assertEquals(setOf("d:old"), again.mutes)
        again.togglePin("p:g1")
        // Unpinning through the new AppVm writes through to Prefs, leaving an empty set.
        assertEquals(emptySet<String>(), Prefs(ApplicationProvider.getApplicationContext()).pins)
    }
}
