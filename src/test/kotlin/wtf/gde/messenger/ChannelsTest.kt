/*
 * Covers channels end to end: creating one, posting text with a photo, reacting, commenting with a
 * photo, reposting into a direct chat, editing and deleting a post, making a subscriber admin and
 * opening promotion from the list. Each test makes its channel through the channel helper, drives
 * the UI, then reads the stub's channel, chat and file maps to check what was stored. Photo
 * uploads need a sleep and an idle UI before the stub is checked.
 */
package wtf.gde.messenger

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextClearance
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import wtf.gde.messenger.stub.StubServer
import wtf.gde.messenger.stub.dmKey
import wtf.gde.messenger.stub.say

/** Channels, from the chats list against the stub: posts, reactions, comments, reposts, edits, the team. */
@RunWith(RobolectricTestRunner::class)
class ChannelsTest : AppDriver() {
    /**
     * Returns the first channel owned by the signed-in account, so it assumes that account owns
     * none yet.
     */
    private fun channel(name: String): StubServer.Channel {
        tap("Каналы")
        waitText("Новый канал")
        type(name)
        tap("Создать")
        waitFor { stub.channels.values.any { it.owner == me().pub } }
        waitText("Новый пост")
        return stub.channels.values.first { it.owner == me().pub }
    }

    @Config(qualifiers = "w360dp-h720dp")   // a phone's height, so a post with its photo and reactions fits
    @Test fun aPostWithAPhotoGetsACommentAReactionAndARepost() {
        val sc = signedIn()
        val yan = stub.account("Ян Читатель")
        // Seeds a direct chat with Ян, whose name is later picked in the repost sheet.
        stub.say(yan, stub.dmKey(yan.pub, me().pub), JSONObject().put("kind", "text").put("text", "Привет из двора"))
        waitText("Привет из двора")
        val c = channel("Новости двора")
        waitText("Напиши первый пост")
        assertTrue(gone("Подписаться"))   // not to one's own channel
        type("Во дворе починили качели")
        tap("＋")
        sc.pick(jpeg())
        // Publishing waits until the composer shows "🖼1", the picked photo attached.
        waitText("🖼1")
        tap("Опубликовать")
        waitFor { c.posts.isNotEmpty() }
        // single() also fails the test unless exactly one post was stored.
        val p = c.posts.single()
        Thread.sleep(1500)   // the upload resumes on the main thread only once the test thread lets it (see SettingsTest)
        ui.waitForIdle()
        // The post record exists before its photo does; its att array fills only after the upload
        // finishes.
        waitFor { p.optJSONArray("att")?.length() == 1 }
        waitText("Во дворе починили качели")
        waitText("☺")
        tap("☺")
        tap("🔥")
        waitText("🔥 1")
        // The label carries the comment count, here zero before the first comment.
        tap("Комментарии · 0")
        waitText("Комментарий")
        type("Наконец-то")
        tapLast("＋")
        sc.pick(jpeg())
        waitText("🖼")
        tapLast("Отправить")
        Thread.sleep(1500)   // the photo goes up from the vm's scope once the test thread lets it
        ui.waitForIdle()
        // The comment must hold the typed text, and its attachment id must name a file the stub
        // received.
        waitFor { p.optJSONArray("cms")?.length() == 1 }
        val cm = p.getJSONArray("cms").getJSONObject(0)
        assertEquals("Наконец-то", cm.getString("text"))
        assertTrue(stub.files.containsKey(cm.getJSONObject("att").getString("id")))
        closeSheet()
        tap("Репост")
        waitText("В историю")
        tapLast("Ян Читатель")
        waitFor { stub.chats[stub.dmKey(yan.pub, me().pub)]!!.any { it.optString("text") == "Во дворе починили качели" } }
        val sent = stub.chats[stub.dmKey(yan.pub, me().pub)]!!.first { it.optString("text") == "Во дворе починили качели" }
        // Equal ids show the repost carries the post's attachment rather than a new upload.
        assertEquals(p.getJSONArray("att").getJSONObject(0).getString("id"), sent.getJSONObject("att").getString("id"))
    }

    @Test fun aPostIsEditedAndDeletedAndASubscriberMadeAdmin() {
        signedIn()
        val c = channel("Кухня")
        val ola = stub.account("Оля Подписчица")
        // The subscriber is added straight into the stub, which is why the count label reads "1
        // подписчиков".
        c.subs += ola.pub
        type("Рецепт борща")
        tap("Опубликовать")
        waitFor { c.posts.isNotEmpty() }
        waitText("Изменить")
        tap("Изменить")
        waitText("Изменить пост")
        // The edit field is the last one on screen; clearing it lets type() replace the text.
        ui.onAllNodes(hasSetTextAction()).onLast().performTextClearance()
        type("Рецепт борща со сметаной")
        tap("Сохранить")
        waitText("Рецепт борща со сметаной")
        tap("Удалить")
        // The second "Удалить" is the confirmation on top of the post's own button.
        tapLast("Удалить")
        waitFor { c.posts.isEmpty() }
        tap("1 подписчиков")
        waitText("Оля Подписчица")
        tap("Сделать админом")
        waitFor { ola.pub in c.admins }
        // Making her admin must keep her in the subscriber set too.
        assertTrue(ola.pub in c.subs)
    }

    @Test fun theListShowsTheLastPostAndTheOwnerPromotesFromIt() {
        signedIn()
        val c = channel("Сад")
        type("Яблоки поспели")
        tap("Опубликовать")
        waitFor { c.posts.isNotEmpty() }
        // Closing the channel sheet shows the list, where the last post's text and "Продвигать"
        // must appear.
        closeSheet()
        waitText("Яблоки поспели")
        tap("Продвигать")
        waitText("Новая кампания")
    }
}
