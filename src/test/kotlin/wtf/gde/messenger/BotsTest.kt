/*
 * Tests bot creation, token reissue, editing, photo upload and deletion from the "Мои боты"
 * settings row, checking each result in the stub's bot and account maps. The create helper fills
 * the new-bot sheet's two text fields by index, display name first and username second. It then
 * waits both for the stub to record the bot and for its card to show. Tests must open the bots
 * list with settingsRow before calling it.
 */
package wtf.gde.messenger

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import wtf.gde.messenger.stub.StubServer

/** My bots, from their Settings row against the stub. */
@RunWith(RobolectricTestRunner::class)
class BotsTest : AppDriver() {
    /**
     * Filters on the signed-in account's pub; me() needs a saved token, so this works only after
     * sign-in.
     */
    private fun mine() = stub.bots.values.filter { it.owner == me().pub }

    /** Creates @name through the new-bot sheet; the bot's card then shows. */
    private fun create(name: String): StubServer.Bot {
        tap("Создать бота")
        waitText("Новый бот")
        val fields = ui.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Погода")
        fields[1].performTextInput(name)
        // Waits for the availability check to report "Свободно" before pressing create.
        waitText("Свободно")
        // tapLast hits the sheet's button rather than the list's button of the same text
        // underneath it.
        tapLast("Создать бота")
        waitFor { mine().any { it.acc.handle == name } }
        waitText("@$name")
        return mine().first { it.acc.handle == name }
    }

    @Test fun aFreeUsernameMakesABotATakenOneIsRefusedAndItsTokenAndChatWork() {
        val sc = signedIn()
        // The name is given to another stub account before the sheet opens, so typing it must
        // produce "Имя занято".
        stub.account("Занято").handle = "taken_bot"
        settingsRow("Мои боты")
        waitText("Создать бота")
        tap("Создать бота")
        waitText("Новый бот")
        ui.onAllNodes(hasSetTextAction())[1].performTextInput("taken_bot")
        waitText("Имя занято")
        ui.onAllNodes(hasSetTextAction())[1].performTextClearance()
        closeSheet()
        val bot = create("weather_bot")
        val old = bot.token
        tap("Новый")
        tap("Выпустить")
        // Reissue must change the stub's stored token, and the new value must then appear on the
        // card.
        waitFor { bot.token != old }
        waitText(bot.token)
        tap("Написать боту")
        // Tapping "Написать боту" must make the view model's current conversation the one keyed by
        // the bot account's pub.
        waitFor { sc.vm().cur == Conv('d', bot.acc.pub) }
    }

    @Test fun aBotIsEditedAndDeleted() {
        val sc = signedIn()
        settingsRow("Мои боты")
        waitText("Создать бота")
        val bot = create("news_bot")
        // performTextInput appends, so field 0 is cleared first to replace "Погода" rather than
        // add to it.
        ui.onAllNodes(hasSetTextAction())[0].performTextClearance()
        ui.onAllNodes(hasSetTextAction())[0].performTextInput("Новости")
        tap("Сохранить")
        waitFor { bot.acc.name == "Новости" }
        tap("Поставить фото")
        sc.pick(jpeg())
        Thread.sleep(1500)   // the upload started from the picker runs only once the test thread lets it
        ui.waitForIdle()
        // The photo counts as saved only once the stub holds its bytes, after which the button
        // reads "Сменить фото".
        waitFor { bot.acc.avatarBytes != null }
        waitText("Сменить фото")
        tap("Удалить бота")
        // The second tap confirms; deletion must also remove the bot's account from the stub.
        tap("Удалить")
        waitFor { mine().isEmpty() }
        waitText("Ботов пока нет")
        assertTrue(stub.accounts[bot.acc.pub] == null)
    }
}
