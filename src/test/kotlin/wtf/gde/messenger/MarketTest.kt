/*
 * These tests cover the market tab's NFT usernames and anonymous numbers, run through the UI
 * against the stub. Other accounts' purchases and listings are made with marketRoutes as their own
 * requests. The results are read from stub.unames and stub.anums and from account balances.
 */
package wtf.gde.messenger

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import wtf.gde.messenger.stub.StubServer
import wtf.gde.messenger.stub.dmKey
import wtf.gde.messenger.stub.marketRoutes
import wtf.gde.messenger.stub.say

/** The market tab: NFT usernames and anonymous numbers, from MainShell against the stub. */
@RunWith(RobolectricTestRunner::class)
class MarketTest : AppDriver() {
    /**
     * Opens the market tab and waits until its sections have shown.
     */
    private fun market() { tap("Маркет"); waitText("NFT-юзернеймы") }

    @Test fun aFreeNameIsClaimedListedAndBoughtByAnotherAccount() {
        signedIn()
        me().balance = 1000   // bought earlier
        market()
        tap("NFT-юзернеймы")
        waitText("На счёте")
        type("vasya_77")
        waitText("@vasya_77 свободно")
        tap("Заклеймить · 250 ШК")
        // The first tap opens a confirmation, and this one confirms.
        tap("Заклеймить")
        waitFor { stub.unames["vasya_77"]?.optString("owner") == me().pub }   // the shop's own title reads "NFT-юзернеймы"
        waitText("Продать на маркете")
        tap("Продать на маркете")
        waitText("Цена для @vasya_77")
        type("400")
        tap("Выставить")
        waitFor { stub.unames["vasya_77"]!!.optInt("sale") == 400 }
        val kim = stub.account("Ким").apply { balance = 500 }
        // Kim buys as his own request, at the listed price.
        stub.marketRoutes(StubServer.Req(kim, "POST", "/api/mod/uname/buy", emptyMap(), JSONObject().put("name", "vasya_77").put("price", 400), ByteArray(0), ""))
        assertEquals(kim.pub, stub.unames["vasya_77"]!!.optString("owner"))
        assertEquals(100, kim.balance)
        // 1000 minus the 250 claim is 750, and the sale at 400 adds 380 to it. Kim goes from 500
        // to 100.
        assertEquals(750 + 380, me().balance)
    }

    @Test fun aNameAnotherAccountListedIsFoundFromItsProfileAndBoughtFromItsLot() {
        val sc = signedIn()
        me().balance = 1000
        val kira = stub.account("Кира Продавщица").apply { balance = 300 }
        // Kira first claims zeta5 and then lists it at 600. Each body gets the name put into it.
        for ((path, body) in listOf("/api/mod/uname/buy" to JSONObject(), "/api/mod/uname/sell" to JSONObject().put("price", 600)))
            stub.marketRoutes(StubServer.Req(kira, "POST", path, emptyMap(), body.put("name", "zeta5"), ByteArray(0), ""))
        stub.say(kira, stub.dmKey(kira.pub, me().pub), JSONObject().put("kind", "text").put("text", "Продаю имя"))
        waitText("Продаю имя")
        tap("Кира Продавщица")
        waitText("Сообщение")
        // This second tap, now inside the chat, leads to the place where her @zeta5 shows.
        tap("Кира Продавщица")
        waitText("@zeta5")
        tap("@zeta5")
        tap("Открыть на маркете")
        waitText("NFT-юзернеймы")
        // Opening a lot on the market leaves no current conversation.
        assertNull(sc.vm().cur)
        tap("NFT-юзернеймы")
        waitText("Кира Продавщица")
        tap("Кира Продавщица")
        waitText("Купить за 600 ШК")
        tap("Купить за 600 ШК")
        tapLast("Купить")
        waitFor { stub.unames["zeta5"]!!.optString("owner") == me().pub }
        // 1000 minus 600 leaves 400. Kira had 300 minus the 250 claim, so 50, plus 570 from the
        // sale at 600.
        assertEquals(400, me().balance)
        assertEquals(50 + 570, kira.balance)
    }

    @Test fun aNumberIsBoughtListedUnlistedAndTransferred() {
        signedIn()
        me().balance = 10_000
        val kira = stub.account("Кира Передача")
        market()
        tap("Анонимные номера")
        waitText("КАТАЛОГ")
        waitText("Купить")
        // The first clickable "Купить" in the catalogue, then tapLast confirms in the dialog.
        ui.onAllNodes(hasText("Купить") and hasClickAction())[0].performClick()
        tapLast("Купить")
        waitText("Новый номер")
        tap("Готово")
        // Fails unless exactly one number belongs to this account.
        val x = stub.anums.values.single { it.optString("owner") == me().pub }
        waitText(x.getString("fmt"))
        tap(x.getString("fmt"), substring = true)
        waitText("Продать на маркете")
        tap("Продать на маркете")
        type("500")
        tap("Выставить")
        waitFor { x.optInt("sale") == 500 }
        waitText("Снять лот")
        tap("Снять лот")
        // Taking the lot down sets sale back to 0.
        waitFor { x.optInt("sale") == 0 }
        waitText("Передать ·")
        tap("Передать ·", substring = true)
        type("Кира Пер")
        waitText("Кира Передача")
        tap("Кира Передача")
        tap("Передать")
        waitFor { x.optString("owner") == kira.pub }
    }

    @Test fun aPurchaseBeyondTheBalanceIsRefused() {
        signedIn()
        me().balance = 100
        market()
        tap("NFT-юзернеймы")
        waitText("На счёте")
        type("petya_88")
        waitText("@petya_88 свободно")
        // 100 is below the 250 price, so the claim button is disabled.
        ui.onNode(hasText("Заклеймить · 250 ШК")).assertIsNotEnabled()
        // The same claim sent straight to the stub is also refused, with an error in the body and
        // no name recorded.
        val r = stub.marketRoutes(StubServer.Req(me(), "POST", "/api/mod/uname/buy", emptyMap(), JSONObject().put("name", "petya_88"), ByteArray(0), ""))!!
        assertEquals("Не хватает ШК", JSONObject(r.getBody()!!.readUtf8()).optString("error"))
        assertNull(stub.unames["petya_88"])
    }
}
