/*
 * These tests cover gifts end to end against the stub: sending, receiving, wearing, listing,
 * buying and transferring, all through the UI. Other accounts act through post, which runs the
 * stub's gift routes directly as their request. Results are read back from stub.gifts and account
 * balances. The last two tests call GiftStore and filterMatrix directly, without the UI.
 */
package wtf.gde.messenger

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import wtf.gde.messenger.stub.StubServer
import wtf.gde.messenger.stub.giftRoutes
import wtf.gde.messenger.ui.GiftStore
import wtf.gde.messenger.ui.filterMatrix

/** Gifts against the stub: sent from a profile, shown in the chat, worn, sold on the gift market, bought, transferred. */
@RunWith(RobolectricTestRunner::class)
class GiftsTest : AppDriver() {
    /** Another account's own request, as its app would make it. */
    private fun StubServer.Account.post(path: String, body: JSONObject) =
        stub.giftRoutes(StubServer.Req(this, "POST", path, emptyMap(), body, ByteArray(0), "application/json"))

    /**
     * Uses single, so it fails if the account owns no gift or more than one.
     */
    private fun giftOf(a: StubServer.Account) = stub.gifts.values.single { it.optString("owner") == a.pub }

    @Test fun aGiftIsSentAndAReceivedOneIsWornAndListed() {
        val sc = signedIn()
        me().balance = 120
        val ola = stub.account("Оля Дарительница").also { it.balance = 500 }
        sc.vm().openProfile(ola.pub)
        waitText("Подарить подарок")
        tap("Подарить подарок")
        waitText("Торт")
        tap("Торт")
        tap("Подарить")
        // With 120 on the balance, "Торт" is refused.
        waitText("Недостаточно ШК")
        tap("Звезда")
        tap("Подарить")
        waitFor { stub.gifts.values.any { it.optString("owner") == ola.pub } }
        // 120 minus 70 means the star cost 50.
        assertEquals(70L, me().balance)

        ola.post("/api/mod/gift/send", JSONObject().put("to", me().pub).put("gid", "heart").put("note", "С днём рождения"))
        sc.vm().closeProfile()
        waitText("Оля Дарительница")
        tap("Оля Дарительница")
        waitText("Тебе подарили «Сердце»")
        tap("Тебе подарили «Сердце»")
        waitText("Носить")
        tap("Носить")
        val g = giftOf(me())
        // The stub records the worn gift by its id, and the view model's own profile must then
        // report the heart's gid.
        waitFor { me().worn == g.getInt("id") }
        waitFor { sc.vm().me?.worn?.gid == "heart" }
        waitText("Тебе подарили «Сердце»")
        tap("Тебе подарили «Сердце»")
        waitText("Продать")
        tap("Продать")
        type("300")
        tap("Выставить")
        // The listing stores its price in the gift's sale field.
        waitFor { g.optInt("sale") == 300 }
    }

    @Test fun aListedGiftIsBoughtOnlyWithinTheBalanceAndThenTransferred() {
        signedIn()
        val ivan = stub.account("Иван Продавец").also { it.balance = 200 }
        ivan.post("/api/mod/gift/send", JSONObject().put("to", ivan.pub).put("gid", "cake"))
        val g = giftOf(ivan)
        ivan.post("/api/mod/gmarket/list", JSONObject().put("id", g.getInt("id")).put("price", 200))
        me().balance = 150
        tap("Маркет")
        tap("Подарки")
        waitText("200 ШК")
        tap("200 ШК")
        waitText("Купить · 200 ШК")
        tap("Купить · 200 ШК")
        // The first tap opens a confirmation. tapLast presses its own "Купить" button, the newest
        // node with that text.
        tapLast("Купить")
        // A balance of 150 is below the 200 price, so the purchase is refused.
        waitText("Недостаточно ШК")
        me().balance = 250
        tap("Купить · 200 ШК")
        tapLast("Купить")
        waitFor { g.optString("owner") == me().pub }
        // The buyer paid the listed 200: 250 minus 200 leaves 50.
        assertEquals(50L, me().balance)
        assertEquals(250L, ivan.balance)

        val zoya = stub.account("Зоя Новая")
        closeSheet()
        settingsRow("Мои подарки")
        waitText("№" + g.getInt("n"))
        tap("№" + g.getInt("n"))
        waitText("Передать")
        tap("Передать")
        waitText("Зоя Новая")
        tap("Зоя Новая")
        tapLast("Передать")
        waitFor { g.optString("owner") == zoya.pub }
    }

    @Test fun theSavedCatalogueWinsUnlessItIsBrokenThenTheBundledOneIsUsed() {
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        val saved = File(ctx.filesDir, "gift_pack.json")
        // A saved pack with version 9 and its own order. Clearing defs makes init load again.
        saved.writeText("""{"ver":"9","items":{"rose":{"n":"Роза","c":"200,20,60"}},"order":["rose"]}""")
        GiftStore.defs = emptyMap()
        GiftStore.init(ctx)
        assertEquals(listOf("rose"), GiftStore.order)
        assertEquals("9", GiftStore.ver)
        // This pack gives a colour that is not three numbers and has no order. init then falls
        // back to the bundled catalogue.
        saved.writeText("""{"ver":"9","items":{"rose":{"n":"Роза","c":"red"}}}""")
        GiftStore.defs = emptyMap()
        GiftStore.init(ctx)
        assertEquals(listOf("star", "heart", "cake"), GiftStore.order)
    }

    @Test fun aFullDesaturationTurnsAGiftGrey() {
        val m = filterMatrix("saturate(0)")!!
        val heart = floatArrayOf(1f, .27f, .38f)
        // Applies the RGB part of the 4×5 colour matrix, with rows 5 apart, to the heart colour.
        // Grey means all three channels come out equal.
        val (r, g, b) = (0..2).map { row -> (0..2).sumOf { m[row * 5 + it] * heart[it].toDouble() } }
        assertEquals(r, g, 1e-4)
        assertEquals(g, b, 1e-4)
    }
}
