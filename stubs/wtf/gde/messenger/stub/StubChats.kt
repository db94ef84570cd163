/*
 * The stub server's chats (part of the stand-in in StubServer.kt): the chats list, people and contacts, and the
 * conversations themselves (the general chat, DMs and groups) with their messages, edits, deletions, reactions,
 * pins, typing, uploads and played marks, kept in memory and returned to each side's poll.
 */
package wtf.gde.messenger.stub

import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

fun StubServer.chatRoutes(r: StubServer.Req): MockResponse? {
    val me = r.me
    val q = r.q
    val body = r.body
    val path = r.path
    return when {
        path == "/api/mod/dm" -> ok(JSONObject().put("items", JSONArray(dmThreads(me))))
        path == "/api/mod/grp" -> ok(JSONObject().put("items", JSONArray(groups.values.filter { me.pub in it.members }.map { g ->
            threadJson(me, "p:" + g.id).put("id", g.id).put("name", g.name).put("count", g.members.size)
        }.sortedByDescending { it.optLong("ts") })))
        path == "/api/mod/dm/people" -> {
            val t = q["q"].orEmpty().trim().removePrefix("@").lowercase()
            ok(JSONObject().put("items", JSONArray(accounts.values.filter { it !== me && (t.isEmpty() ||
                listOf(it.name, it.nick, it.handle).any { n -> n.lowercase().contains(t) }) }
                .sortedByDescending { it.made }.take(q["lim"]?.toIntOrNull() ?: 50).map(::personJson))))
        }
        path == "/api/mod/alias" && r.method == "POST" -> {
            val m = aliases.getOrPut(me.pub) { java.util.concurrent.ConcurrentHashMap() }
            val name = body.optString("name").trim()
            if (name.isEmpty()) m.remove(body.optString("pub")) else m[body.optString("pub")] = name
            ok(JSONObject().put("ok", true))
        }
        path == "/api/mod/alias" -> ok(JSONObject().put("items", JSONArray(aliases[me.pub].orEmpty().mapNotNull { (pub, name) ->
            accounts[pub]?.let { personJson(it).put("name", name) }
        })))
        path == "/api/mod/grpnew" -> {
            val name = body.optString("name").trim()
            if (name.isEmpty()) return err("Нужно название группы")
            val g = StubServer.Group(hex(6), name.take(60), me.pub)
            g.members += me.pub
            body.optJSONArray("pubs")?.let { a -> (0 until a.length()).mapNotNull { accounts[a.optString(it)] }.forEach { g.members += it.pub } }
            groups[g.id] = g
            say(me, "p:" + g.id, JSONObject().put("kind", "system").put("text", "Группа «${g.name}» создана"))
            ok(JSONObject().put("ok", true).put("id", g.id))
        }
        path == "/api/mod/grp/member" || path == "/api/mod/grpact" -> {
            val g = groups[body.optString("id")]?.takeIf { me.pub in it.members } ?: return err("Нет такой группы")
            val who = accounts[body.optString("pub")] ?: return err("Нет такого пользователя")
            val owner = g.owner == me.pub
            val line = when (body.optString("act")) {
                "add" -> if (!owner) null else { g.members += who.pub; "${who.nick.ifBlank { who.name }} теперь в группе" }
                "kick" -> if (!owner || who.pub == g.owner) null else { g.members -= who.pub; "${who.nick.ifBlank { who.name }} больше не в группе" }
                "leave" -> if (who !== me) null else { g.members -= me.pub; "${me.nick.ifBlank { me.name }} вышел(а) из группы" }
                "bot" -> if (!owner || bots.values.none { it.acc === who }) null else { g.bots += who.pub; "Бот ${who.name} добавлен в группу" }
                else -> null
            } ?: return err("Нельзя")
            say(me, "p:" + g.id, JSONObject().put("kind", "system").put("text", line))
            ok(JSONObject().put("ok", true))
        }
        path == "/api/mod/typing" -> {
            val chat = when (body.optString("t")) { "g" -> "g"; "p" -> "p:" + body.optString("id"); else -> dmKey(me.pub, body.optString("pub")) }
            typingAt["$chat ${me.pub}"] = System.currentTimeMillis()
            ok(JSONObject().put("ok", true))
        }
        path == "/api/mod/chat/pin" -> {
            val m = find("g", body.optInt("id")) ?: return err("Сообщение не найдено")
            pinned = m.getInt("id")
            ok(JSONObject().put("ok", true))
        }
        path == "/api/mod/att" && r.method == "POST" && q["ch"] != null -> {
            val ch = channels[q["ch"]] ?: return err("Нет такого канала")
            if (r.raw.isEmpty()) return err("Пустой файл")
            val id = hex(8)
            files[id] = r.raw to r.mime.ifBlank { "image/jpeg" }
            q["post"]?.toIntOrNull()?.let { pid ->
                val post = ch.takeIf { me.pub == it.owner || me.pub in it.admins }?.posts?.firstOrNull { it.optInt("id") == pid }
                    ?: return err("Нет такого поста")
                (post.optJSONArray("att") ?: JSONArray().also { post.put("att", it) }).put(JSONObject().put("id", id).put("w", q["w"]?.toIntOrNull() ?: 0).put("h", q["h"]?.toIntOrNull() ?: 0))
            }
            ok(JSONObject().put("ok", true).put("id", id))
        }
        path == "/api/mod/att" && r.method == "POST" -> {
            val chat = when (q["t"]) { "g" -> "g"; "p" -> "p:" + q["id"]; "d" -> accounts[q["id"].orEmpty()]?.let { dmKey(me.pub, it.pub) }; else -> null }
                ?: return err("Нет такого чата")
            if (r.raw.isEmpty()) return err("Пустой файл")
            val id = hex(8)
            files[id] = r.raw to r.mime.ifBlank { "application/octet-stream" }
            val kind = when (q["kind"]) { "voice" -> "voice"; "video" -> "video"; else -> "media" }
            val dur = q["dur"]?.toIntOrNull() ?: 0
            val att = JSONObject().put("id", id).put("t", if (kind == "media") (if (r.mime.startsWith("video")) "video" else "image") else kind)
                .put("w", q["w"]?.toIntOrNull() ?: 0).put("h", q["h"]?.toIntOrNull() ?: 0).put("th", false).put("dur", dur)
            val m = JSONObject().put("kind", kind).put("text", q["cap"].orEmpty()).put("att", att)
            if (kind == "voice") m.put("peaks", q["peaks"].orEmpty()).put("pl", false)
            ok(JSONObject().put("msg", view(me, say(me, chat, m))))
        }
        path.startsWith("/api/mod/att/") || path.startsWith("/api/mod/voice/") || path.startsWith("/api/mod/video/") -> {
            val f = files[path.split("/")[4]] ?: return json(404, JSONObject().put("error", "Файла нет"))
            MockResponse().setHeader("Content-Type", f.second).setBody(Buffer().write(f.first))
        }
        path == "/api/mod/played" -> {
            val chat = when (body.optString("t")) { "g" -> "g"; "p" -> "p:" + body.optString("id"); else -> dmKey(me.pub, body.optString("id")) }
            change(chat, body.optInt("mid")) { it.optString("apub") != me.pub && it.has("pl") }?.put("pl", true)
            ok(JSONObject().put("ok", true))
        }
        path.endsWith("/act") -> chatOf(me, path.removeSuffix("/act"))?.let { act(me, it, body) }
        path.startsWith("/api/mod/grp/") && chatOf(me, path) == null -> err("Вы не в этой группе")
        else -> chatOf(me, path)?.let { chat ->
            if (r.method == "GET") return ok(poll(me, chat, q["after"]?.toIntOrNull() ?: 0))
            when (body.optString("kind")) {
                "text" -> if (body.optString("text").isBlank()) return err("Пустое сообщение")
                "sticker" -> if (body.optString("sticker").isBlank()) return err("Нет стикера")
                "fwd" -> {
                    val f = body.optJSONObject("fwd") ?: JSONObject()
                    val from = f.optString("from").let { k -> chatOf(me, when { k == "g:" -> "/api/mod/chat"; k.startsWith("p:") -> "/api/mod/grp/" + k.drop(2); else -> "/api/mod/dm/" + k.drop(2) }) }
                    val o = from?.let { find(it, f.optInt("id")) } ?: return err("Сообщение не найдено")
                    body.remove("fwd")
                    for (k in listOf("kind", "text", "sticker", "att", "peaks")) if (o.has(k)) body.put(k, o.get(k))
                    body.put("fwd", JSONObject().put("by", o.optString("by")))
                }
                else -> return err("Такое не отправить")
            }
            ok(JSONObject().put("msg", view(me, say(me, chat, body))))
        }
    }
}

/** Edit, delete, react or press a keyboard button on a message of the chat. */
private fun StubServer.act(me: StubServer.Account, chat: String, body: JSONObject): MockResponse {
    val id = body.optInt("id")
    val own = { m: JSONObject -> m.optString("apub") == me.pub }
    val m: JSONObject = when (body.optString("act")) {
        "edit" -> {
            val t = body.optString("text").trim()
            if (t.isEmpty()) return err("Пустое сообщение")
            change(chat, id) { own(it) && it.optString("kind") == "text" }?.put("text", t)?.put("edited", true)
        }
        "del" -> change(chat, id, own)?.let { o -> o.keys().asSequence().toList().filter { it != "id" && it != "seq" }.forEach { o.remove(it) }; o.put("kind", "deleted") }
        "react" -> change(chat, id) { true }?.also { toggleRx(it, body.optString("r"), me.pub) }
        "kb" -> find(chat, id)?.also { presses += "${me.pub} $id ${body.optInt("row")} ${body.optInt("col")}" }
        else -> return err("Неизвестное действие")
    } ?: return err("Нельзя")
    return ok(JSONObject().put("ok", true).put("msg", view(me, m)))
}

/** The chat that a conversation's base path names, if this account may read it. */
fun StubServer.chatOf(me: StubServer.Account, path: String): String? = when {
    path == "/api/mod/chat" -> "g"
    path.startsWith("/api/mod/dm/") -> accounts[decode(path.removePrefix("/api/mod/dm/"))]?.let { dmKey(me.pub, it.pub) }
    path.startsWith("/api/mod/grp/") -> groups[decode(path.removePrefix("/api/mod/grp/"))]?.takeIf { me.pub in it.members }?.let { "p:" + it.id }
    else -> null
}

fun StubServer.dmKey(a: String, b: String) = "d:" + listOf(a, b).sorted().joinToString("|")

private fun StubServer.all(chat: String): MutableList<JSONObject> = chats.getOrPut(chat) { CopyOnWriteArrayList() }

private fun StubServer.find(chat: String, id: Int): JSONObject? = all(chat).firstOrNull { it.getInt("id") == id && it.optString("kind") != "deleted" }

/** The message id of chat, if ok allows, with a new seq: the change goes out with the next polls. */
private fun StubServer.change(chat: String, id: Int, ok: (JSONObject) -> Boolean): JSONObject? =
    find(chat, id)?.takeIf(ok)?.put("seq", msgId.incrementAndGet())

/** A message posted to a chat, as the app sends it (kind, text, sticker, reply, ...). */
fun StubServer.say(from: StubServer.Account, chat: String, body: JSONObject): JSONObject {
    val id = msgId.incrementAndGet()
    val m = JSONObject(body.toString()).put("id", id).put("seq", id).put("ts", System.currentTimeMillis() / 1000)
        .put("apub", from.pub).put("by", from.nick.ifBlank { from.name }).put("avatar", from.avatar)
    body.optInt("reply").takeIf { it > 0 }?.let { find(chat, it) }
        ?.let { m.put("rep", JSONObject().put("id", it.getInt("id")).put("by", it.optString("by")).put("text", it.optString("text"))) }
    m.remove("reply")
    all(chat).add(m)
    val line = m.optString("text").ifBlank { "[" + m.optString("kind") + "]" }
    when {
        chat.startsWith("d:") -> chat.drop(2).split("|").filter { it != from.pub }.forEach { note(it, "dm", m.getString("by"), line, "#dm=" + from.pub) }
        chat.startsWith("p:") -> groups[chat.drop(2)]?.let { g -> g.members.filter { it != from.pub }.forEach { note(it, "grp", g.name, m.getString("by") + ": " + line, "#grp=" + g.id) } }
    }
    read["${from.pub} $chat"] = id
    return m
}

/** What changed in chat after `after` (the latest 100 at most); reading it marks the chat read. */
private fun StubServer.poll(me: StubServer.Account, chat: String, after: Int): JSONObject {
    val all = all(chat)
    val seq = all.maxOfOrNull { it.getInt("seq") } ?: 0
    read["${me.pub} $chat"] = seq
    val now = System.currentTimeMillis()
    val r = JSONObject().put("items", JSONArray(all.filter { it.getInt("seq") > after }.sortedBy { it.getInt("seq") }.takeLast(100).map { view(me, it) }))
        .put("seq", seq)
        .put("typing", JSONArray(typingAt.filter { (k, t) -> k.startsWith("$chat ") && !k.endsWith(" " + me.pub) && now - t < 5000 }
            .mapNotNull { accounts[it.key.substringAfter(' ')]?.let { a -> a.nick.ifBlank { a.name } } }))
    if (chat == "g" && pinned > 0) find("g", pinned)?.let { r.put("pin", JSONObject().put("id", it.getInt("id")).put("by", it.optString("by")).put("text", it.optString("text"))) }
    if (chat.startsWith("d:")) chat.removePrefix("d:").split("|").firstOrNull { it != me.pub }?.let { accounts[it] }?.let {
        r.put("peer", personJson(it)).put("read", read["${it.pub} $chat"] ?: 0)
    }
    if (chat.startsWith("p:")) groups[chat.drop(2)]?.let { g -> r.put("info", JSONObject().put("id", g.id).put("name", g.name).put("is_owner", g.owner == me.pub)
        .put("members", JSONArray(g.members.mapNotNull { accounts[it] }.map { personJson(it).put("owner", it.pub == g.owner) }))
        .put("bots", JSONArray(g.bots.mapNotNull { accounts[it] }.map { personJson(it) }))) }
    return r
}

/** A message as this account sees it: whether it is its own, and the reactions counted. */
private fun view(me: StubServer.Account, m: JSONObject): JSONObject {
    val v = JSONObject(m.toString()).put("mine", m.optString("apub") == me.pub)
    v.remove("rxBy")
    m.optJSONObject("rxBy")?.let { v.put("rx", rxOf(it, me)) }
    return v
}

/** Who reacted how is kept as "rxBy": {reaction: [pubs]}; the same reaction again takes it back. */
fun toggleRx(o: JSONObject, r: String, pub: String) {
    val by = o.optJSONObject("rxBy") ?: JSONObject().also { o.put("rxBy", it) }
    val who = by.optJSONArray(r)?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
    by.put(r, JSONArray(if (pub in who) who - pub else who + pub))
}

/** The reactions as an account sees them: {reaction: {n, me}}, those nobody holds left out. */
fun rxOf(by: JSONObject, me: StubServer.Account): JSONObject {
    val rx = JSONObject()
    for (k in by.keys()) {
        val who = by.getJSONArray(k)
        if (who.length() > 0) rx.put(k, JSONObject().put("n", who.length()).put("me", (0 until who.length()).any { who.getString(it) == me.pub }))
    }
    return rx
}

/** The latest message of a chat as a list row shows it, and how many this account hasn't read. */
private fun StubServer.threadJson(me: StubServer.Account, chat: String): JSONObject {
    val all = all(chat).filter { it.optString("kind") != "deleted" }
    val last = all.maxByOrNull { it.getInt("id") } ?: return JSONObject().put("ts", 0).put("last", "").put("unread", 0)
    val seen = read["${me.pub} $chat"] ?: 0
    return JSONObject().put("ts", last.getLong("ts")).put("kind", last.optString("kind", "text"))
        .put("last", last.optString("text").ifBlank { "[" + last.optString("kind", "text") + "]" })
        .put("mine", last.optString("apub") == me.pub)
        .put("unread", all.count { it.getInt("id") > seen && it.optString("apub") != me.pub })
}

private fun StubServer.dmThreads(me: StubServer.Account): List<JSONObject> = chats.keys.filter { it.startsWith("d:") && me.pub in it.removePrefix("d:").split("|") }
    .mapNotNull { chat -> accounts[chat.removePrefix("d:").split("|").firstOrNull { it != me.pub } ?: me.pub]?.let { threadJson(me, chat).put("peer", personJson(it)) } }
    .filter { it.optLong("ts") > 0 }
    .sortedByDescending { it.optLong("ts") }

fun StubServer.personJson(a: StubServer.Account): JSONObject = JSONObject().put("pub", a.pub).put("name", a.nick.ifBlank { a.name }).put("handle", a.handle)
    .put("avatar", a.avatar).put("online", online(a)).put("bot", bots.values.any { it.acc === a })
