/*
 * Each test signs in through AppDriver, opens one Settings row, and checks both the text shown and
 * the stub's state, such as me(), stub.sessions and stub.unames. The tests run in Robolectric's
 * native graphics mode. Some tests put state straight into the stub: a rival account, a pending QR
 * id, a balance, or admin and Prime flags. The app sees those changes only when it next asks the
 * server, so one test calls reloadMe().
 */
package wtf.gde.messenger

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import wtf.gde.messenger.stub.confirmPay

/** The settings tab and what its rows open: profile, username, avatar, security, bug report, rating, log out. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest : AppDriver() {
    @Test fun aNickIsSavedAndShown() {
        signedIn()
        settingsRow("Изменить ник и описание")
        waitText("Ник и описание")
        ui.onAllNodes(hasSetTextAction())[0].performTextInput("Капитан")
        tap("Сохранить")
        waitFor { me().nick == "Капитан" }
        waitText("Капитан")
    }

    @Test fun aTakenUsernameIsRefusedAndAFreeOneSaved() {
        signedIn()
        // Another account already holds busy_name, so the username check must report it as taken.
        stub.account("Другой").handle = "busy_name"
        settingsRow("Юзернейм")
        waitText("например")
        type("busy_name")
        waitText("Имя занято")
        // Clears the last editable field before typing the free name, so the two names do not run
        // together.
        ui.onAllNodes(hasSetTextAction()).onLast().performTextClearance()
        type("free_name_1")
        waitText("Свободно")
        tap("Сохранить")
        waitFor { me().handle == "free_name_1" }
        waitText("@free_name_1")
    }

    @Test fun anAvatarIsCroppedAndUploaded() {
        val sc = signedIn()
        settingsRow("Изменить фотографию")
        sc.pick(jpeg())
        waitText("Готово")
        tap("Готово")
        Thread.sleep(1500)   // the upload started from the crop's coroutine runs only once the test thread lets it
        ui.waitForIdle()
        waitFor { me().avatarBytes != null }
        waitText("Удалить фото")
    }

    @Test fun logOutFromItsRowReturnsToSignIn() {
        signedIn()
        val token = prefs.token
        settingsRow("Выйти из аккаунта")
        tap("Выйти")
        waitText("Войти через MAX")
        assertNull(prefs.token)
        // The old token no longer maps to an account in the stub, so logging out ended the session
        // on the server too.
        assertNull(stub.accountOf(token))
    }

    @Test fun anotherSessionIsEndedAndAQrSignInConfirmed() {
        signedIn()
        // A pending QR sign-in whose id matches the end of the URL typed below; its device name
        // must then appear in the session list.
        stub.qrs["qid123456"] = "Компьютер"
        settingsRow("Безопасность")
        waitText("Сканировать QR")
        type("https://localhost/qr/qid123456")
        tap("Подтвердить вход на компьютере")
        // Two sessions for this account: the app's own and the one the QR confirmation created.
        waitFor { stub.sessions.count { it.value == me().pub } == 2 }
        waitText("Компьютер")
        // The other session is whichever one is not the app's stored token.
        val other = stub.sessions.entries.first { it.value == me().pub && it.key != prefs.token }.key
        waitText("Завершить все остальные сеансы")
        tap("Завершить все остальные сеансы")
        // The second tap answers the confirmation prompt.
        tap("Точно завершить все остальные?")
        waitFor { stub.sessions[other] == null }
        // The app's own session must survive ending all the others.
        assertTrue(stub.accountOf(prefs.token) != null)
    }

    @Test fun aBugReportIsSentAndATooShortOneRefused() {
        signedIn()
        settingsRow("Сообщить о баге")
        waitText("Отправить")
        // Three letters is below the required length, so nothing must be stored. The next typing
        // adds to the same text, giving the full report that is checked.
        type("бок")
        tap("Отправить")
        assertTrue(me().bugs.isEmpty())
        type(" в ленте: не грузится")
        tap("Отправить")
        waitFor { me().bugs.isNotEmpty() }
        assertEquals("бок в ленте: не грузится", me().bugs.single().getString("text"))
    }

    @Test fun spentShkRaiseTheLevelOfTheSettingsRowAndTheMoneyScreensRatingCard() {
        signedIn()
        // The NFT username costs 250 of the 300. The stub's rating reports spent points against
        // lvl*100, so level 3 shows as 250 / 300 ШК.
        me().balance = 300   // bought earlier
        tap("Маркет")
        waitText("NFT-юзернеймы")
        tap("NFT-юзернеймы")
        waitText("На счёте")
        type("lvl_up")
        waitText("@lvl_up свободно")
        tap("Заклеймить · 250 ШК")
        tap("Заклеймить")
        waitFor { stub.unames["lvl_up"] != null }
        closeSheet()
        tap("Настройки")
        waitText("ур. 3")
        tap("Деньги")
        waitText("Уровень 3")
        tap("Уровень 3")
        waitText("250 / 300 ШК")
        waitText("+1 за каждый потраченный ШК")
    }

    @Test fun theAccountsPrimeNftHandleAndAdminRowShow() {
        val sc = signedIn()
        tap("Настройки")
        waitText("Выйти из аккаунта")
        assertTrue(gone("Админ-панель"))
        // Makes the account yearly Prime, admin, and the holder of a handle that is then listed as
        // an NFT username.
        me().apply { pay.put("plan", "y"); confirmPay(); admin = true; handle = "sova_nft" }
        stub.unames["sova_nft"] = JSONObject().put("name", "sova_nft").put("tier", "common").put("price", 250).put("owner", me().pub).put("sale", 0)
        // The app picks up these stub-side changes only when it reloads the account.
        sc.vm().reloadMe()
        waitText("Подписка активна")
        waitFor { gone("ур. ") }   // the staff has no level
        waitFor { ui.onAllNodes(hasText("NFT")).fetchSemanticsNodes().isNotEmpty() }
        waitText("Админ-панель")
    }
}
