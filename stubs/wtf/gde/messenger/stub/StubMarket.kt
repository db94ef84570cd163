/*
 * The stub server's market (part of the stand-in in StubServer.kt): NFT usernames and anonymous numbers, claimed,
 * bought, listed, unlisted and handed on, with the ШК of a purchase really moved from buyer to seller.
 */
package wtf.gde.messenger.stub

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

private const val CLAIM = 250
private const val FEE = 0.05
private const val XFER_K = 0.10
private const val XFER_MIN = 25
private val TIERS = listOf("common" to 60.0, "rare" to 25.0, "epic" to 10.0, "legend" to 4.0, "myth" to 1.0)

fun StubServer.marketRoutes(r: StubServer.Req): MockResponse? {
    val me = r.me
    val b = r.body
    val p = r.path
    if (p.startsWith("/api/mod/uname")) {
        val n = b.optString("name").lowercase()
        val u = unames[n]
        when (p) {
            "/api/mod/uname/check" -> {
                val c = r.q["n"].orEmpty().removePrefix("@").lowercase()
                if (!Regex("[a-z0-9_]{3,20}").matches(c)) return err("От 3 до 20 знаков: латиница, цифры, _")
                if (unames[c] != null || accounts.values.any { it !== me && it.handle == c }) return err("Занято")
                return ok(JSONObject().put("ok", true).put("name", c).put("tier", unameTier(c)).put("own", me.handle == c))
            }
            "/api/mod/uname/buy", "/api/mod/uname/claim" -> if (u == null) {
                if (!Regex("[a-z0-9_]{3,20}").matches(n) || accounts.values.any { it !== me && it.handle == n }) return err("Занято")
                if (me.balance < CLAIM) return err("Не хватает ШК")
                me.spend(CLAIM.toLong())
                unames[n] = JSONObject().put("name", n).put("tier", unameTier(n)).put("price", CLAIM).put("ts", now()).put("owner", me.pub).put("sale", 0)
            } else {
                val sale = u.optInt("sale")
                if (u.optString("owner") == me.pub || sale <= 0) return err("Имя не продаётся")
                if (b.optInt("price") != sale) return err("Цена изменилась")
                buy(me, u, sale) ?: return err("Не хватает ШК")
            }
            "/api/mod/uname/sell" -> mine(me, u)?.put("sale", b.optInt("price").takeIf { it > 0 } ?: return err("Нужна цена")) ?: return err("Не твоё имя")
            "/api/mod/uname/unlist" -> mine(me, u)?.put("sale", 0) ?: return err("Не твоё имя")
            "/api/mod/uname/give" -> give(me, mine(me, u) ?: return err("Не твоё имя"), b.optString("target").ifBlank { b.optString("to") })?.let { return err(it) }
            "/api/mod/uname" -> {}
            else -> return null
        }
        return ok(unameState(me))
    }
    if (p.startsWith("/api/mod/anum") || p.startsWith("/api/mod/anmarket")) {
        val x = anums[b.optString("num")]
        when (p) {
            "/api/mod/anmarket" -> return ok(JSONObject().put("balance", me.balance).put("items", JSONArray(anums.values
                .filter { it.optInt("sale") > 0 && (r.q["tier"] == null || it.optString("tier") == r.q["tier"]) && (r.q["mine"] != "1" || it.optString("owner") == me.pub) }
                .sortedWith(when (r.q["sort"]) {
                    "cheap" -> compareBy { it.optInt("sale") }
                    "dear" -> compareByDescending { it.optInt("sale") }
                    "rare" -> compareBy { it.optDouble("pct") }
                    else -> compareByDescending { it.optLong("listed") }
                }).map { view(me, it) })))
            "/api/mod/anum/buy", "/api/mod/anmarket/buy" -> {
                val offer = offersOf(me).firstOrNull { it.optString("num") == b.optString("num") }
                val got = when {
                    x != null && x.optInt("sale") > 0 && x.optString("owner") != me.pub -> { buy(me, x, x.optInt("sale")) ?: return err("Не хватает ШК"); x }
                    x != null -> return err("Номер не продаётся")
                    else -> {
                        val o = offer ?: newNumber()
                        val price = o.optInt("price")
                        if (me.balance < price) return err("Не хватает ШК")
                        me.spend(price.toLong())
                        offers.remove(me.pub)
                        o.put("owner", me.pub).put("ts", now()).put("sale", 0).also { anums[it.getString("num")] = it }
                    }
                }
                return ok(anumState(me).put("item", view(me, got)))
            }
            "/api/mod/anum/refresh" -> offers.remove(me.pub)
            "/api/mod/anum/use" -> {
                val num = b.optString("num")
                if (num.isNotEmpty() && mine(me, x) == null) return err("Не твой номер")
                anums.values.filter { it.optString("owner") == me.pub }.forEach { it.put("active", it.optString("num") == num) }
            }
            "/api/mod/anum/sell" -> mine(me, x)?.put("sale", b.optInt("price").takeIf { it > 0 } ?: return err("Нужна цена"))?.put("listed", System.nanoTime()) ?: return err("Не твой номер")
            "/api/mod/anum/unlist" -> mine(me, x)?.put("sale", 0) ?: return err("Не твой номер")
            "/api/mod/anum/transfer", "/api/mod/anum/give" -> give(me, mine(me, x) ?: return err("Не твой номер"), b.optString("to"))?.let { return err(it) }
            "/api/mod/anum" -> {}
            else -> return null
        }
        return ok(anumState(me))
    }
    return null
}

private fun now() = System.currentTimeMillis() / 1000

private fun mine(me: StubServer.Account, o: JSONObject?) = o?.takeIf { it.optString("owner") == me.pub }

private fun unameTier(n: String) = when (n.length) { 3 -> "myth"; 4 -> "legend"; 5 -> "epic"; 6, 7 -> "rare"; else -> "common" }

/** A purchase of a listed item: the buyer pays the price, the seller gets it less the market's fee. */
private fun StubServer.buy(me: StubServer.Account, o: JSONObject, price: Int): JSONObject? {
    if (me.balance < price) return null
    val seller = accounts[o.optString("owner")]
    me.spend(price.toLong())
    seller?.let { it.balance += price - maxOf(1, Math.round(price * FEE).toInt()) }
    if (seller != null && seller.handle == o.optString("name")) seller.handle = ""
    return o.put("owner", me.pub).put("sale", 0).put("active", false)
}

/** Hands o to the account `to`; the giver pays the transfer fee. */
private fun StubServer.give(me: StubServer.Account, o: JSONObject, to: String): String? {
    val target = accounts[to] ?: return "Нет такого пользователя"
    if (target === me) return "Это вы"
    val fee = maxOf(XFER_MIN, Math.round(o.optInt("price") * XFER_K).toInt())
    if (me.balance < fee) return "Не хватает ШК"
    me.spend(fee.toLong())
    if (me.handle == o.optString("name")) me.handle = ""
    o.put("owner", target.pub).put("sale", 0).put("active", false)
    return null
}

private fun StubServer.view(me: StubServer.Account, o: JSONObject) = JSONObject(o.toString()).put("mine", o.optString("owner") == me.pub)
    .put("seller", JSONObject().put("pub", o.optString("owner")).put("nick", accounts[o.optString("owner")]?.let { it.nick.ifBlank { it.name } }.orEmpty()))
    .apply { remove("owner") }

private fun StubServer.unameState(me: StubServer.Account) = JSONObject().put("balance", me.balance).put("price", CLAIM).put("cur", "ШК")
    .put("fee", FEE).put("xfer_k", XFER_K).put("xfer_min", XFER_MIN).put("handle", me.handle).put("handle_nft", unames[me.handle]?.optString("owner") == me.pub)
    .put("items", JSONArray(unames.values.filter { it.optString("owner") == me.pub }.map { view(me, it).put("active", it.optString("name") == me.handle) }))
    .put("lots", JSONArray(unames.values.filter { it.optInt("sale") > 0 && it.optString("owner") != me.pub }.map { view(me, it) }))

private fun StubServer.anumState(me: StubServer.Account) = JSONObject().put("balance", me.balance).put("price", CLAIM).put("cur", "ШК")
    .put("fee", FEE).put("xfer_k", XFER_K).put("xfer_min", XFER_MIN).put("prefixes", JSONArray(listOf("+888")))
    .put("odds", JSONArray(TIERS.map { JSONObject().put("tier", it.first).put("pct", it.second) }))
    .put("offers", JSONArray(offersOf(me)))
    .put("items", JSONArray(anums.values.filter { it.optString("owner") == me.pub }.map { view(me, it) }))

/** The numbers this account may buy now: three new ones, until one is bought or the list is refreshed. */
private fun StubServer.offersOf(me: StubServer.Account) = offers.getOrPut(me.pub) { List(3) { newNumber() } }

private fun StubServer.newNumber(): JSONObject {
    var num: String
    do { num = (1000 + java.security.SecureRandom().nextInt(9000)).toString() } while (anums.containsKey(num))
    val tier = when { num.toSet().size == 1 -> "myth"; num.toSet().size == 2 -> "legend"; num == num.reversed() -> "epic"; num.zipWithNext().all { (a, b) -> b == a + 1 } -> "rare"; else -> "common" }
    val pct = TIERS.first { it.first == tier }.second
    val price = CLAIM * when (tier) { "myth" -> 20; "legend" -> 8; "epic" -> 4; "rare" -> 2; else -> 1 }
    return JSONObject().put("num", num).put("fmt", "+888 $num").put("tier", tier).put("kind", "num").put("pct", pct).put("price", price).put("sale", 0)
}
