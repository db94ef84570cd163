/*
 * These tests drive one conversation through the UI and check what reached the stub. Most tests
 * start with openBob, which signs in, creates Bob, has him say a message and opens his chat. The
 * results are read from stub.chats under the DM key, with mine() keeping only the rows this app's
 * account wrote. Bob's own actions are made directly against the stub with say or chatRoutes, as
 * his app would make them.
 */
package wtf.gde.messenger

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTouchInput
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import wtf.gde.messenger.stub.StubServer
import wtf.gde.messenger.stub.dmKey
import wtf.gde.messenger.stub.chatRoutes
import wtf.gde.messenger.stub.say

/** A conversation: reading, writing, editing, deleting, stickers and photos, through MainActivity and the stub. */
@RunWith(RobolectricTestRunner::class)
class ConvTest : AppDriver() {
    private lateinit var bob: StubServer.Account
    /**
     * Computed on each read because bob is lateinit and set only in openBob, so reading dm before
     * openBob throws.
     */
    private val dm get() = stub.dmKey(bob.pub, me().pub)

    private fun fromBob(t: String) = stub.say(bob, dm, JSONObject().put("kind", "text").put("text", t))

    /** Signs in, gets a message from Bob and opens that chat from the list. */
    private fun openBob() = signedIn().also {
        bob = stub.account("Боб")
        fromBob("Привет, это Боб")
        waitText("Привет, это Боб")
        tap("Боб")
        waitText("Сообщение")
    }

    /**
     * The stub's stored messages of this DM whose apub is this account's key, meaning what the app
     * actually sent to the server.
     */
    private fun mine() = stub.chats[dm].orEmpty().filter { it.optString("apub") == me().pub }

    @Test fun aSentMessageReachesTheOtherSideAndTheReplyShows() {
        openBob()
        type("Привет, Боб!")
        tap("➤")
        waitFor { mine().any { it.optString("text") == "Привет, Боб!" } }
        fromBob("Рад слышать")
        waitText("Рад слышать")
        waitText("Привет, Боб!")
    }

    @Test fun editsAndDeletionsShowOnBothSides() {
        val sc = openBob()
        type("Опечатка")
        tap("➤")
        // Waiting for the pending list to empty makes sure the server's copy has replaced the
        // pending row before the long press lands on it.
        waitFor { mine().isNotEmpty() && sc.vm().st(Conv('d', bob.pub)).pend.isEmpty() }
        ui.onNodeWithText("Опечатка").performTouchInput { longClick() }
        tap("Изменить")
        ui.onNode(hasSetTextAction()).performTextClearance()
        type("Исправлено")
        tap("➤")
        // The "изм." marker appears only once the edit has been applied.
        waitText("изм.")
        assertEquals("Исправлено", mine().single().optString("text"))
        ui.onNodeWithText("Исправлено").performTouchInput { longClick() }
        tap("Удалить")
        waitFor { gone("Исправлено") }
        val bobs = stub.chats[dm]!!.first { it.optString("apub") == bob.pub }
        // Bob deletes his own message as his request, on the path keyed by this account. The app
        // must then drop his first message.
        stub.chatRoutes(StubServer.Req(bob, "POST", "/api/mod/dm/${me().pub}/act", emptyMap(),
            JSONObject().put("act", "del").put("id", bobs.getInt("id")), ByteArray(0), ""))
        waitFor { gone("Привет, это Боб") }
    }

    @Test fun aStickerAndAPhotoArrive() {
        val sc = openBob()
        tap("☺")
        ui.onNodeWithContentDescription("Море").performClick()
        // Picking the "Море" sticker sends the sticker id s2.
        waitFor { mine().any { it.optString("sticker") == "s2" } }
        tap("＋")
        // The photo is fed in through the activity's picker hook.
        sc.pick(jpeg())

        waitFor { mine().any { it.optString("kind") == "media" } }
        val att = mine().first { it.optString("kind") == "media" }.getJSONObject("att")
        // The stub keeps the uploaded file under the attachment's id, and the stored entry's first
        // part must not be empty.
        assertTrue(stub.files[att.getString("id")]!!.first.isNotEmpty())
    }

    @Test fun aPickedMentionLeavesTheCursorAfterItAndATappedOneOpensTheProfile() {
        val sc = signedIn()
        val ira = stub.account("Ира Морошкина").apply { about = "Собираю морошку" }   // no handle: her key is what is mentioned
        tap("Общий чат")
        waitText("Сообщение")
        type("@морош")
        // A lower-case fragment of her surname is enough to raise her as a suggestion.
        waitText("@Ира Морошкина")
        tap("@Ира Морошкина")
        type("срочно")
        // With no handle, picking her inserts "@" plus her key and a space, and the typed word
        // follows that space.
        ui.onNode(hasSetTextAction()).assert(hasText("@${ira.pub} срочно"))
        tap("➤")
        // Sent, and the server's copy has replaced the pending one, so the tap lands on a row that stays.
        waitFor { stub.chats["g"].orEmpty().any { it.optString("text") == "@${ira.pub} срочно" } && sc.vm().st(Conv('g')).pend.isEmpty() }
        waitText("@${ira.pub} срочно")
        // The tap goes 8 px inside the text's top-left corner on the unmerged tree, so it hits the
        // mention at the start of the line.
        ui.onNodeWithText("@${ira.pub} срочно", useUnmergedTree = true).performTouchInput { click(topLeft + Offset(8f, 8f)) }
        waitText("Собираю морошку")
    }

    @Test fun anEmptyMessageIsNotSent() {
        val sc = openBob()
        type("   ")
        // Text made only of spaces hides the send button.
        assertTrue(gone("➤"))
        // Calling send with only spaces bypasses the UI. After idling, nothing must have reached
        // the stub.
        sc.vm().send("   ", 0, {}, {})
        ui.waitForIdle()
        assertTrue(mine().isEmpty())
    }
}
