/*
 * The stub server's bots (part of the stand-in in StubServer.kt): an account's own bots with their usernames,
 * avatars, commands, webhooks and API tokens. Each bot is an account of its own, so its DM is an ordinary chat.
 */
package wtf.gde.messenger.stub

import android.util.Base64
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/**
 * Handles the bot paths for the caller: the list, a username check, creation within MAX_BOTS per
 * owner, and edits, avatar, token and deletion of a bot the caller owns. Creating and changing a
 * bot are answered with the refreshed list from botsJson. A bot is a Bot record tied to an account
 * of its own, so deleting it removes both from bots and accounts.
 */
private const val MAX_BOTS = 3

fun StubServer.botRoutes(r: StubServer.Req): MockResponse? {
    val me = r.me
    val b = r.body
    val bot = bots[b.optString("id").ifBlank { r.q["id"].orEmpty() }]?.takeIf { it.owner == me.pub }
    return when (r.path) {
        "/api/mod/bots" -> ok(botsJson(me))
        "/api/mod/bot/check" -> usernameError(r.q["u"].orEmpty())?.let(::err) ?: ok(JSONObject().put("ok", true))
        "/api/mod/bot/new" -> {
            val name = b.optString("name").trim()
            val u = b.optString("username")
            usernameError(u)?.let { return err(it) }
            if (name.length < 2) return err("Имя от 2 знаков")
            if (bots.values.count { it.owner == me.pub } >= MAX_BOTS) return err("Лимит — $MAX_BOTS бота")
            val acc = account(name).also { it.handle = u.lowercase() }
            val nb = StubServer.Bot(hex(6), acc, me.pub).apply { acc.about = b.optString("about"); cmds = b.optJSONArray("cmds") ?: JSONArray(); token = hex(20) }
            bots[nb.id] = nb
            ok(botsJson(me).put("bot", JSONObject().put("id", nb.id)))
        }
        else -> {
            if (!r.path.startsWith("/api/mod/bot/")) return null
            bot ?: return err("Нет такого бота")
            when (r.path) {
                "/api/mod/bot/edit" -> {
                    if (b.optString("name").trim().length < 2) return err("Имя от 2 знаков")
                    bot.acc.name = b.optString("name").trim()
                    bot.acc.about = b.optString("about")
                    bot.webhook = b.optString("webhook")
                    bot.cmds = JSONArray(b.optString("cmds").lines().map { it.trim().removePrefix("/") }.filter { it.isNotEmpty() }.map {
                        JSONObject().put("c", it.substringBefore(" ")).put("d", it.substringAfter(" ", "").trim(' ', '-', '—'))
                    })
                }
                "/api/mod/bot/avatar/set" -> setAvatar(bot.acc, Base64.decode(b.optString("data"), Base64.DEFAULT))
                "/api/mod/bot/avatar" -> setAvatar(bot.acc, r.raw)
                "/api/mod/bot/avatar/del" -> { bot.acc.avatarBytes = null; bot.acc.avatar = "" }
                "/api/mod/bot/token" -> bot.token = hex(20)
                "/api/mod/bot/delete", "/api/mod/bot/del" -> { bots.remove(bot.id); accounts.remove(bot.acc.pub) }
                else -> return null
            }
            ok(botsJson(me).put("ok", true))
        }
    }
}

private fun setAvatar(a: StubServer.Account, bytes: ByteArray) {
    if (bytes.isEmpty()) return
    a.avatarBytes = bytes
    a.avatar = "v" + System.nanoTime()
}

/** Why a bot username can't be had: latin letters, digits and _, ending in "bot", and nobody's yet. */
private fun StubServer.usernameError(u: String): String? = when {
    !Regex("[a-z0-9_]{2,17}bot", RegexOption.IGNORE_CASE).matches(u) -> "Латиница, цифры, _ и «bot» на конце"
    accounts.values.any { it.handle.equals(u, true) } -> "Имя занято"
    else -> null
}

/** Messages sent to the bot that no program has taken: the stub has no bot API, so all that people sent it. */
private fun StubServer.pending(b: StubServer.Bot) = chats.filterKeys { it.startsWith("d:") && b.acc.pub in it.removePrefix("d:").split('|') }
    .values.sumOf { l -> l.count { it.optString("apub") != b.acc.pub } }

private fun StubServer.botsJson(me: StubServer.Account): JSONObject {
    val mine = bots.values.filter { it.owner == me.pub }
    val base = "https://localhost:${mirrors[0].port}/botapi/"
    return JSONObject().put("left", MAX_BOTS - mine.size).put("max", MAX_BOTS).put("base", base).put("docs", base + "docs")
        .put("items", JSONArray(mine.map { b ->
            JSONObject().put("id", b.id).put("pub", b.acc.pub).put("username", b.acc.handle).put("name", b.acc.name).put("about", b.acc.about)
                .put("avatar", b.acc.avatar).put("token", b.token).put("webhook", b.webhook).put("cmds", b.cmds)
                .put("pending", pending(b)).put("msgs", chats[dmKey(me.pub, b.acc.pub)].orEmpty().count { it.optString("apub") != b.acc.pub })
        }))
}
