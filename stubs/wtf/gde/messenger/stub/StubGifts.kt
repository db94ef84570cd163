/*
 * The stub server's gifts (part of the stand-in in StubServer.kt): the catalogue the app ships (its assets/gifts.json,
 * with the prices in "p"), gifts sent as chat messages, worn, listed on the gift market, bought and transferred.
 * Each gift is numbered within its kind and gets a backdrop, a pattern and a model in turn.
 */
package wtf.gde.messenger.stub

import java.io.File
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

private val pack by lazy { JSONObject(File("src/main/assets/gifts.json").readText()) }
private val backdrops = listOf(JSONObject().put("id", "b1").put("name", "Ночь").put("c1", "#3a4d8f").put("c2", "#0b1030"),
    JSONObject().put("id", "b2").put("name", "Вишня").put("c1", "#a8406a").put("c2", "#2a0a18"),
    JSONObject().put("id", "b3").put("name", "Лес").put("c1", "#3a8f5a").put("c2", "#0b3018"))
private val models = listOf(JSONObject().put("name", "Обычная").put("f", "none"), JSONObject().put("name", "Изумруд").put("f", "hue-rotate(120deg)"))

/** The catalogue for a client that has version v: "same" when it is current. */
fun giftPack(v: String): JSONObject = if (v == pack.optString("ver")) JSONObject().put("same", true) else pack

fun StubServer.wornJson(a: StubServer.Account): JSONObject? = gifts[a.worn]?.takeIf { it.optString("owner") == a.pub }?.let { giftView(null, it) }

/** A gift as the app reads it (GiftCards, WornBackdrop, the detail page), for the account me. */
fun StubServer.giftView(me: StubServer.Account?, g: JSONObject): JSONObject {
    val owner = accounts[g.optString("owner")]
    return JSONObject().put("id", g.getInt("id")).put("gid", g.getString("gid")).put("name", g.getString("name"))
        .put("own", me?.pub == owner?.pub).put("sale", g.optInt("sale")).put("worn", owner?.worn == g.getInt("id"))
        .put("from", accounts[g.optString("from")]?.let { JSONObject().put("pub", it.pub).put("nick", it.nick.ifBlank { it.name }) })
        .put("owner", owner?.let { JSONObject().put("pub", it.pub).put("nick", it.nick.ifBlank { it.name }) })
        .put("u", JSONObject().put("n", g.getInt("n")).put("bd", g.getJSONObject("bd")).put("sym", JSONObject().put("id", g.getString("sym"))).put("model", g.getJSONObject("model")))
}

fun StubServer.giftRoutes(r: StubServer.Req): MockResponse? {
    val me = r.me
    val b = r.body
    fun gift() = gifts[b.optInt("id")]
    fun card(from: StubServer.Account, to: String, ev: String, g: JSONObject, note: String = "") =
        say(from, dmKey(from.pub, to), JSONObject().put("kind", "gift").put("ev", ev).put("note", note).put("gift", giftView(null, g)))
    return when (r.path) {
        "/api/mod/gifts" -> ok(JSONObject().put("items", JSONArray(gifts.values.filter { it.optString("owner") == (r.q["pub"] ?: me.pub) }.sortedByDescending { it.getInt("id") }.map { giftView(me, it) })))
        "/api/mod/gift" -> ok(giftView(me, gifts[r.q["id"]?.toIntOrNull() ?: 0] ?: return err("Нет такого подарка")))
        "/api/mod/gift/send" -> {
            val def = pack.getJSONObject("items").optJSONObject(b.optString("gid")) ?: return err("Нет такого подарка")
            val to = accounts[b.optString("to")] ?: return err("Нет такого пользователя")
            val price = def.optLong("p")
            if (me.balance < price) return err("Недостаточно ШК")
            me.spend(price)
            val gid = b.getString("gid")
            val n = gifts.values.count { it.getString("gid") == gid } + 1
            val syms = pack.optJSONObject("sym")?.keys()?.asSequence()?.toList().orEmpty()
            val g = JSONObject().put("id", msgId.incrementAndGet()).put("gid", gid).put("name", def.getString("n")).put("owner", to.pub).put("from", me.pub)
                .put("n", n).put("bd", backdrops[n % backdrops.size]).put("sym", syms.getOrElse(n % syms.size.coerceAtLeast(1)) { "" }).put("model", models[n % models.size])
            gifts[g.getInt("id")] = g
            card(me, to.pub, "send", g, b.optString("note").take(120))
            note(to.pub, "gift", "Подарок", "${me.nick.ifBlank { me.name }}: «${g.getString("name")}»", "#dm=" + me.pub)
            ok(JSONObject().put("ok", true).put("id", g.getInt("id")))
        }
        "/api/mod/gift/wear" -> {
            val id = b.optInt("id")
            if (id != 0 && gift()?.optString("owner") != me.pub) return err("Это не ваш подарок")
            me.worn = id
            ok(JSONObject().put("ok", true))
        }
        "/api/mod/gift/transfer" -> {
            val g = gift()?.takeIf { it.optString("owner") == me.pub } ?: return err("Это не ваш подарок")
            val to = accounts[b.optString("to")] ?: return err("Нет такого пользователя")
            if (me.worn == g.getInt("id")) me.worn = 0
            g.put("owner", to.pub).put("sale", 0)
            card(me, to.pub, "transfer", g)
            ok(JSONObject().put("ok", true))
        }
        "/api/mod/gmarket" -> ok(JSONObject().put("items", JSONArray(gifts.values.filter { it.optInt("sale") > 0 }.sortedBy { it.optInt("sale") }.map { giftView(me, it) })))
        "/api/mod/gmarket/list" -> {
            val g = gift()?.takeIf { it.optString("owner") == me.pub } ?: return err("Это не ваш подарок")
            if (b.optInt("price") <= 0) return err("Укажите цену")
            g.put("sale", b.optInt("price")); ok(JSONObject().put("ok", true))
        }
        "/api/mod/gmarket/unlist" -> {
            val g = gift()?.takeIf { it.optString("owner") == me.pub } ?: return err("Это не ваш подарок")
            g.put("sale", 0); ok(JSONObject().put("ok", true))
        }
        "/api/mod/gmarket/buy" -> {
            val g = gift()?.takeIf { it.optInt("sale") > 0 } ?: return err("Подарок не продаётся")
            val seller = accounts[g.optString("owner")] ?: return err("Подарок не продаётся")
            if (seller === me) return err("Это ваш подарок")
            val price = g.optInt("sale").toLong()
            if (me.balance < price) return err("Недостаточно ШК")
            me.spend(price); seller.balance += price
            if (seller.worn == g.getInt("id")) seller.worn = 0
            g.put("owner", me.pub).put("sale", 0)
            card(me, seller.pub, "sold", g)
            ok(JSONObject().put("ok", true))
        }
        else -> null
    }
}
