/*
 * The stub server's channels (part of the stand-in in StubServer.kt): channels with their team, subscribers,
 * posts, reactions, comments and reposts to a DM, another channel or the story.
 */
package wtf.gde.messenger.stub

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves /api/mod/ch, which lists the channels the caller owns, administers or follows, or makes a
 * new one on POST. It also serves /api/mod/ch/<id>/... for one channel: pages of posts, actions,
 * comments, subscribers and reposts. Any other path gives null. Only the owner or an admin (can)
 * may post, edit or delete posts or delete others' comments, and only the owner changes admins.
 * Posts and comments take their ids from the shared msgId counter. Paging returns the latest 20
 * posts below `before`: for ids 1..50 and before=31 it gives 11..30 with more=true.
 */
fun StubServer.channelRoutes(r: StubServer.Req): MockResponse? {
    val me = r.me
    val b = r.body
    if (r.path == "/api/mod/ch") {
        if (r.method == "POST") {
            val name = b.optString("name").trim()
            if (name.isEmpty()) return err("Нужно название канала")
            val c = StubServer.Channel(hex(6), name.take(60), me.pub)
            channels[c.id] = c
            return ok(JSONObject().put("ok", true).put("id", c.id))
        }
        return ok(JSONObject().put("items", JSONArray(channels.values.filter { me.pub == it.owner || me.pub in it.subs || me.pub in it.admins }.map { head(me, it) })))
    }
    if (!r.path.startsWith("/api/mod/ch/")) return null
    val parts = r.path.removePrefix("/api/mod/ch/").split("/")
    val c = channels[decode(parts[0])] ?: return err("Нет такого канала")
    val can = me.pub == c.owner || me.pub in c.admins
    fun post(id: Int) = c.posts.firstOrNull { it.optInt("id") == id }
    return when (parts.getOrNull(1)) {
        null -> {
            val all = c.posts.sortedBy { it.optInt("id") }
            val before = r.q["before"]?.toIntOrNull()
            val older = if (before != null) all.filter { it.optInt("id") < before } else all
            ok(head(me, c).put("posts", JSONArray(older.takeLast(20).map { view(me, c, it) })).put("more", older.size > 20))
        }
        "act" -> {
            when (b.optString("act")) {
                "sub" -> c.subs += me.pub
                "unsub" -> c.subs -= me.pub
                "post" -> if (!can) return err("Нельзя") else {
                    val id = msgId.incrementAndGet()
                    c.posts += JSONObject().put("id", id).put("text", b.optString("text")).put("ts", System.currentTimeMillis() / 1000)
                    return ok(JSONObject().put("ok", true).put("id", id))
                }
                "edit" -> (post(b.optInt("id"))?.takeIf { can } ?: return err("Нельзя")).put("text", b.optString("text")).put("edited", true)
                "del" -> c.posts.remove(post(b.optInt("id"))?.takeIf { can } ?: return err("Нельзя"))
                "react" -> {
                    toggleRx(post(b.optInt("id")) ?: return err("Нет такого поста"), b.optString("r"), me.pub)
                }
                "addadm", "rmadm" -> {
                    if (me.pub != c.owner) return err("Нельзя")
                    val pub = b.optString("pub")
                    if (b.optString("act") == "addadm") c.admins += pub else c.admins -= pub
                }
                else -> return err("Неизвестное действие")
            }
            ok(JSONObject().put("ok", true))
        }
        "cm" -> {
            val p = post(parts.getOrNull(2)?.toIntOrNull() ?: 0) ?: return err("Нет такого поста")
            val cms = p.optJSONArray("cms") ?: JSONArray().also { p.put("cms", it) }
            if (r.method == "POST") {
                if (b.optString("act") == "del") {
                    val i = (0 until cms.length()).firstOrNull { cms.getJSONObject(it).optInt("id") == b.optInt("id") } ?: return err("Нет такого комментария")
                    if (cms.getJSONObject(i).optString("pub") != me.pub && !can) return err("Нельзя")
                    cms.remove(i)
                } else {
                    if (b.optString("text").isBlank() && b.optString("att").isBlank()) return err("Пустой комментарий")
                    val cm = JSONObject().put("id", msgId.incrementAndGet()).put("pub", me.pub).put("by", me.nick.ifBlank { me.name }).put("text", b.optString("text"))
                    b.optString("att").takeIf { it.isNotBlank() }?.let { cm.put("att", JSONObject().put("id", it)) }
                    cms.put(cm)
                }
                return ok(JSONObject().put("ok", true))
            }
            ok(JSONObject().put("items", JSONArray((0 until cms.length()).map { JSONObject(cms.getJSONObject(it).toString()).put("mine", cms.getJSONObject(it).optString("pub") == me.pub) })))
        }
        "subs" -> ok(JSONObject().put("items", JSONArray(c.subs.mapNotNull { accounts[it] }.map { personJson(it).put("adm", it.pub in c.admins) })))
        "repost" -> {
            val p = post(b.optInt("pid")) ?: return err("Нет такого поста")
            when (b.optString("to")) {
                "dm" -> say(me, dmKey(me.pub, accounts[b.optString("pub")]?.pub ?: return err("Нет такого пользователя")),
                    JSONObject().put("kind", if (p.has("att")) "media" else "text").put("text", p.optString("text")).put("fwd", JSONObject().put("by", c.name))
                        .also { m -> p.optJSONArray("att")?.optJSONObject(0)?.let { m.put("att", JSONObject(it.toString()).put("t", "image")) } })
                "ch" -> {
                    val t = channels[b.optString("id")]?.takeIf { me.pub == it.owner || me.pub in it.admins } ?: return err("Это не ваш канал")
                    t.posts += JSONObject().put("id", msgId.incrementAndGet()).put("text", p.optString("text")).put("ts", System.currentTimeMillis() / 1000)
                        .put("fwd", JSONObject().put("by", c.name)).put("att", p.optJSONArray("att")?.let { JSONArray(it.toString()) })
                }
                "story" -> stories.getOrPut(me.pub) { java.util.concurrent.CopyOnWriteArrayList() }.add(JSONObject().put("ch", c.id).put("pid", p.optInt("id")))
                else -> return err("Куда репост?")
            }
            ok(JSONObject().put("ok", true))
        }
        else -> null
    }
}

private fun StubServer.head(me: StubServer.Account, c: StubServer.Channel) = JSONObject().put("id", c.id).put("name", c.name).put("owner", c.owner)
    .put("subs", c.subs.size).put("sub", me.pub in c.subs).put("can", me.pub == c.owner || me.pub in c.admins)
    .put("last", c.posts.maxByOrNull { it.optInt("id") }?.let { JSONObject().put("id", it.optInt("id")).put("text", it.optString("text")) })
    .put("ad", ads.values.filter { me.pub == c.owner && it.optString("cid") == c.id }.maxByOrNull { it.optLong("ts") }?.let { JSONObject().put("id", it.optString("id")).put("st", it.optString("st")) })

private fun view(me: StubServer.Account, c: StubServer.Channel, p: JSONObject): JSONObject {
    val v = JSONObject(p.toString()).put("cm", p.optJSONArray("cms")?.length() ?: 0)
    v.remove("rxBy"); v.remove("cms")
    return v.put("rx", p.optJSONObject("rxBy")?.let { rxOf(it, me) } ?: JSONObject())
}
