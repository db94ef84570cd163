/*
 * The stub server's paid parts (part of the stand-in in StubServer.kt): Prime and ШК top-ups, whose payments are
 * outside services here: a screenshot is recorded and stays pending; only the tests mark one paid. And the ad
 * cabinet, whose campaigns really spend the account's ШК.
 */
package wtf.gde.messenger.stub

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

private val PACKS = listOf(100, 500, 1000, 5000).map { it.toString() to it }
private const val MIN_BUD = 100
private const val MIN_CPM = 20
private const val MAX_CPM = 500

/** The ШК a pack of `rub` brings: 15% more from 1000, and 10% more again while Prime is on. */
private fun packShk(rub: Int, prime: Boolean) = (if (rub >= 1000) rub * 115 / 100 else rub).let { if (prime) it * 110 / 100 else it }

/**
 * The payment service's confirmation (its part, so only the tests call it): a pack's ШК are credited as the ШК
 * screen promised them; a plan paid for runs from now.
 */
fun StubServer.Account.confirmPay() {
    pay.put("status", "ok")
    val pack = PACKS.firstOrNull { it.first == pay.optString("pack") }
    if (pack != null) { balance += packShk(pack.second, prime); return }
    prime = true
    until = System.currentTimeMillis() / 1000 + 86400L * (if (pay.optString("plan") == "y") 365 else 30)
}

fun StubServer.paidRoutes(r: StubServer.Req): MockResponse? {
    val me = r.me
    val b = r.body
    return when (r.path) {
        "/api/mod/prime" -> if (r.method == "POST") {
            if (!me.prime) return err("Стиль ника доступен с Prime")
            me.nc = b.optJSONObject("nc") ?: JSONObject()
            ok(JSONObject().put("ok", true))
        } else ok(JSONObject().put("on", me.prime).put("forever", false).put("until", me.until).put("pub", me.pub).put("cur", "ШК")
            .put("balance", me.balance).put("donate_url", "https://localhost:${mirrors[0].port}/donate").put("nc", me.nc)
            .put("pay", me.pay).put("plans", JSONObject().put("m", JSONObject().put("rub", 199)).put("y", JSONObject().put("rub", 1990)))
            .put("colors", JSONArray(listOf("#FFFFFF", "#3E8EF7", "#30D158", "#FF9F0A"))).put("icons", JSONArray(listOf("star")))
            .put("packs", JSONArray(PACKS.map { (id, rub) ->
                JSONObject().put("id", id).put("rub", rub).put("shk", packShk(rub, false)).put("shk_prime", packShk(rub, true))
            })))
        "/api/mod/prime/pay" -> {
            val what = r.q["plan"]?.takeIf { it == "m" || it == "y" }?.let { "plan" to it }
                ?: r.q["pack"]?.takeIf { p -> PACKS.any { it.first == p } }?.let { "pack" to it }
                ?: return err("Не понятно, за что платёж")
            if (r.raw.isEmpty()) return err("Нет скриншота")
            me.pay = JSONObject().put("status", "pending").put(what.first, what.second).put("shot", r.raw.size)
            ok(JSONObject().put("ok", true).put("pay", me.pay))
        }
        "/api/mod/ads" -> if (r.method == "GET") ok(JSONObject().put("bal", me.balance).put("cur", "ШК")
            .put("min_bud", MIN_BUD).put("min_cpm", MIN_CPM).put("max_cpm", MAX_CPM)
            .put("items", JSONArray(ads.values.filter { it.optString("owner") == me.pub }.sortedByDescending { it.optLong("ts") }))
            .put("chs", JSONArray(channels.values.filter { it.owner == me.pub }.map { c ->
                JSONObject().put("id", c.id).put("name", c.name).put("posts", JSONArray(c.posts.map { JSONObject().put("id", it.optInt("id")).put("t", it.optString("text")) }))
            }))) else {
            val a = ads[b.optString("id")]?.takeIf { it.optString("owner") == me.pub }
            when (b.optString("act")) {
                "new" -> {
                    val bud = b.optInt("bud"); val cpm = b.optInt("cpm")
                    when {
                        channels[b.optString("cid")]?.owner != me.pub -> return err("Это не ваш канал")
                        b.optString("head").trim().length < 3 -> return err("Короткий заголовок")
                        bud < MIN_BUD -> return err("Бюджет от $MIN_BUD")
                        cpm !in MIN_CPM..MAX_CPM -> return err("Цена от $MIN_CPM до $MAX_CPM")
                        bud > me.balance -> return err("Не хватает ШК")
                    }
                    me.spend(bud.toLong())
                    val id = hex(6)
                    ads[id] = JSONObject().put("id", id).put("owner", me.pub).put("cid", b.optString("cid")).put("pid", b.optInt("pid"))
                        .put("head", b.optString("head").trim()).put("text", b.optString("text")).put("bud", bud).put("cpm", cpm)
                        .put("st", "pending").put("ts", System.currentTimeMillis())
                    ok(JSONObject().put("ok", true).put("id", id))
                }
                "pause", "resume" -> {
                    val st = a?.optString("st") ?: return err("Нет такой кампании")
                    if (st != "on" && st != "pause") return err("Кампания не идёт")
                    a.put("st", if (b.optString("act") == "pause") "pause" else "on")
                    ok(JSONObject().put("ok", true))
                }
                "topup" -> {
                    val amt = b.optInt("amt")
                    when {
                        a == null -> return err("Нет такой кампании")
                        amt < 10 -> return err("Пополнение от 10")
                        amt > me.balance -> return err("Не хватает ШК")
                    }
                    me.spend(amt.toLong())
                    a!!.put("bud", a.optInt("bud") + amt)
                    ok(JSONObject().put("ok", true))
                }
                "stop" -> {
                    if (a == null || a.optString("st") == "stop") return err("Нет такой кампании")
                    me.spend(-a.optInt("bud").toLong())
                    a.put("bud", 0).put("st", "stop")
                    ok(JSONObject().put("ok", true))
                }
                else -> err("Неизвестное действие")
            }
        }
        else -> null
    }
}
