/*
 * The stub server's account settings (part of the stand-in in StubServer.kt): sessions and their ending, QR
 * sign-ins confirmed from the phone, sign-in methods with an e-mail linked by a code (the mail service is a
 * stand-in here: it keeps the code it "sent", mailCodes), bug reports and the rating.
 */
package wtf.gde.messenger.stub

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers the account-settings paths for the caller r.me and gives null for any other path. It
 * works on the server's shared maps: ending sessions moves each device record into ended with an
 * end time, a QR confirm adds a new session and device, and an e-mail is set only when verify
 * matches the address and code that the e-mail request stored.
 */
fun StubServer.accountRoutes(r: StubServer.Req): MockResponse? {
    val me = r.me
    val b = r.body
    return when (r.path) {
        "/api/me/sessions" -> ok(JSONObject()
            .put("items", JSONArray(sessions.filter { it.value == me.pub }.keys.mapNotNull { t -> devices[t]?.let { JSONObject(it.toString()).put("current", t == r.token) } }))
            .put("ended", JSONArray(ended[me.pub].orEmpty())).put("events", JSONArray()))
        "/api/me/sessions/kill" -> {
            val gone = sessions.filter { (t, p) -> p == me.pub && t != r.token && (b.optBoolean("all_other") || devices[t]?.optString("id") == b.optString("id")) }.keys
            if (gone.isEmpty()) return err("Нет такого сеанса")
            gone.forEach { t -> sessions.remove(t); devices.remove(t)?.let { ended.getOrPut(me.pub) { java.util.concurrent.CopyOnWriteArrayList() }.add(it.put("ended", System.currentTimeMillis() / 1000)) } }
            ok(JSONObject().put("ok", true).put("n", gone.size))
        }
        "/api/qr/confirm" -> {
            val dev = qrs.remove(b.optString("qid")) ?: return err("QR-код устарел")
            val token = hex(24)
            sessions[token] = me.pub
            devices[token] = JSONObject().put("id", hex(6)).put("dev", dev).put("os", "").put("browser", dev).put("ip", "127.0.0.1")
                .put("ts", System.currentTimeMillis() / 1000).put("via", "qr")
            ok(JSONObject().put("ok", true).put("dev", dev))
        }
        "/api/me/logins" -> ok(JSONObject().put("email", me.email).put("items", JSONArray(listOf("tg" to "Telegram", "max" to "MAX").map { (k, t) ->
            JSONObject().put("t", t).put("v", if (me.via == k) me.name else "").put("on", me.via == k)
        })))
        "/api/me/email" -> {
            val e = b.optString("email").trim()
            if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(e)) return err("Не похоже на адрес почты")
            mailCodes[me.pub] = e to (100000 + java.security.SecureRandom().nextInt(900000)).toString()
            ok(JSONObject().put("ok", true))
        }
        "/api/me/email/verify" -> {
            val (e, code) = mailCodes[me.pub] ?: return err("Код устарел, запросите новый")
            if (e != b.optString("email") || code != b.optString("code")) return err("Неверный код")
            mailCodes.remove(me.pub)
            me.email = e
            ok(JSONObject().put("ok", true).put("email", e))
        }
        "/api/me/email/unlink" -> { me.email = ""; ok(JSONObject().put("ok", true)) }
        "/api/mod/bug" -> {
            val t = b.optString("text").trim()
            if (t.length !in 5..1500) return err("От 5 до 1500 знаков")
            me.bugs += JSONObject().put("text", t).put("ctx", b.optJSONObject("ctx") ?: JSONObject())
            ok(JSONObject().put("ok", true))
        }
        "/api/mod/rating" -> {
            val pts = me.spent
            val lvl = level(me)
            ok(JSONObject().put("lvl", lvl).put("pts", pts).put("to", lvl * 100L).put("pct", pts % 100 / 100.0).put("fee_off", minOf(lvl, 5)).put("day_up", lvl * 2).put("cur", "ШК")
                .put("rules", JSONArray(listOf(JSONObject().put("t", "plus").put("h", "Траты").put("d", "+1 за каждый потраченный ШК")))))
        }
        else -> null
    }
}
