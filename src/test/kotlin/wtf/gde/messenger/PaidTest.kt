/*
 * Walks the paid features through Settings rows, using the stub account's pay object as shared
 * state. The app's screenshot upload leaves a pending request in me().pay. The test then calls
 * confirmPay() in place of the payment service and reopens the sheet to see the result. The tests
 * cover the Prime plan and its nick style, and a top-up pack credited to the balance. They also
 * cover an ad campaign that is paid from the balance and then paused, resumed and topped up.
 */
package wtf.gde.messenger

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import wtf.gde.messenger.stub.StubServer
import wtf.gde.messenger.stub.confirmPay

/** Prime, the ШК top-up and the ad cabinet, from their Settings rows against the stub. */
@RunWith(RobolectricTestRunner::class)
class PaidTest : AppDriver() {
    @Test fun aPrimeScreenshotIsPendingAndThePaidNickStyleIsSaved() {
        val sc = signedIn()
        settingsRow("Noyr Prime")
        waitText("Приложить скриншот оплаты")
        tap("Приложить скриншот оплаты")
        sc.pick(jpeg())
        waitFor { me().pay.optString("status") == "pending" }
        assertEquals("m", me().pay.optString("plan"))
        me().confirmPay()   // the payment service's part
        closeSheet()
        tap("Noyr Prime")
        waitText("Подписка активна до")
        // The active-until date must not be the 1970 that a zero timestamp would show.
        assertTrue(gone("1970"))
        waitText("Сохранить ник")
        tap("Сохранить ник")
        waitFor { me().nc.optString("ic") == "star" }
    }

    @Test fun aTopUpRequestCarriesThePackShownAndItsConfirmationCreditsTheShk() {
        val sc = signedIn()
        // The 7 already on the balance plus the confirmed pack of 100 must show as 107 ШК.
        me().balance = 7   // left from earlier
        settingsRow("Пополнить ШК за рубли")
        waitText("Оплатить 100 ₽")
        tap("Приложить скриншот оплаты")
        sc.pick(jpeg())
        waitFor { me().pay.optString("pack") == "100" }
        waitText("Заявка на проверке")
        closeSheet()
        tap("Noyr Prime")
        waitText("Приложить скриншот оплаты")
        // A pending top-up must not show up as a pending Prime request on the Prime sheet.
        assertTrue(gone("Заявка на проверке"))   // a pending pack is no pending Prime
        me().confirmPay()   // the payment service's part
        closeSheet()
        tap("Пополнить ШК за рубли")
        waitText("107 ШК")
        // Confirming a top-up pack must not switch Prime on.
        assertTrue(!me().prime)
    }

    @Test fun aCampaignIsCreatedPausedResumedAndToppedUp() {
        val sc = signedIn()
        // The balance is 1000; after the campaign is created it must be 900, and the campaign's
        // budget is then 100.
        me().balance = 1000   // bought earlier
        stub.channels["c1"] = StubServer.Channel("c1", "Мой канал", me().pub)
        settingsRow("Рекламный кабинет")
        waitText("Новая кампания")
        tap("Новая кампания")
        waitText("Заголовок")
        // The first editable field is the campaign title.
        ui.onAllNodes(hasSetTextAction())[0].performTextInput("Новости без воды")
        tap("Отправить на проверку")
        waitFor { stub.ads.values.any { it.optString("owner") == me().pub } }
        val ad = stub.ads.values.first { it.optString("owner") == me().pub }
        assertEquals(900, me().balance)
        // Sets the ad live directly in the stub, as moderation would.
        ad.put("st", "on")   // a moderator passed it
        // The form's submit button disappearing shows that the app noticed the change.
        waitFor { gone("Отправить на проверку") }
        closeSheet()
        tap("Рекламный кабинет")
        waitText("Пауза")
        tap("Пауза")
        waitFor { ad.optString("st") == "pause" }
        waitText("Запустить")
        tap("Запустить")
        waitFor { ad.optString("st") == "on" }
        waitText("Пауза")
        tap("Пополнить")
        waitText("Пополнить бюджет")
        type("5")
        tapLast("Пополнить")
        // A top-up of 5 must leave the budget at 100. This is checked at once, since nothing
        // should be sent.
        assertEquals(100, ad.optInt("bud"))
        ui.onNode(hasSetTextAction()).performTextClearance()
        type("50")
        tapLast("Пополнить")
        // A top-up of 50 raises the budget from 100 to 150 and takes the balance from 900 to 850.
        waitFor { ad.optInt("bud") == 150 }
        assertEquals(850, me().balance)
    }
}
