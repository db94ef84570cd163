/*
 * The stub server's music (part of the stand-in in StubServer.kt): uploaded tracks with their covers, the home page
 * (wave, chart, new, artists, albums), plays, skips, likes and dislikes, an artist's and an album's page, the
 * artist's cabinet, albums saved and deleted by their artist.
 */
package wtf.gde.messenger.stub

import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/** Uploads an artist may make in a day. */
private const val UPLOADS_A_DAY = 20

private fun StubServer.trackJson(me: StubServer.Account, t: StubServer.Track) = JSONObject().put("id", t.id).put("title", t.title)
    .put("artist", t.artist).put("key", t.owner).put("dur", t.dur).put("plays", t.plays).put("likes", t.likes.size)
    .put("cover", if (t.cover != null) "/api/mod/music/cover/${t.id}?v=${t.cv}" else "").put("mine", t.owner == me.pub)
    .put("me", when (me.pub) { in t.likes -> 1; in t.dislikes -> -1; else -> 0 })

private fun StubServer.items(me: StubServer.Account, l: List<StubServer.Track>) = JSONArray(l.map { trackJson(me, it) })

private fun StubServer.albumJson(me: StubServer.Account, a: JSONObject): JSONObject {
    val ts = a.getJSONArray("ids").let { ids -> (0 until ids.length()).mapNotNull { tracks[ids.getString(it)] } }
    val first = ts.firstOrNull { it.cover != null }
    return JSONObject().put("id", a.getString("id")).put("title", a.getString("title")).put("artist", accounts[a.getString("owner")]?.let(::stage).orEmpty())
        .put("n", ts.size).put("dur", ts.sumOf { it.dur }).put("cvt", first?.id.orEmpty()).put("cv", first?.cv ?: 0)
        .put("plays", ts.sumOf { it.plays }).put("mine", a.getString("owner") == me.pub).put("off", false).put("ids", JSONArray(ts.map { it.id }))
}

/** An artist's name: the one on their latest track. */
private fun StubServer.stage(a: StubServer.Account) = tracks.values.filter { it.owner == a.pub }.maxByOrNull { it.made }?.artist ?: a.nick.ifBlank { a.name }

private fun StubServer.groupJson(pub: String): JSONObject {
    val ts = tracks.values.filter { it.owner == pub }.sortedByDescending { it.made }
    val cov = ts.filter { it.cover != null }.take(4)
    return JSONObject().put("key", pub).put("name", accounts[pub]?.let(::stage).orEmpty()).put("n", ts.size).put("plays", ts.sumOf { it.plays })
        .put("likes", ts.sumOf { it.likes.size }).put("off", false).put("covers", JSONArray(cov.map { it.id }))
        .put("cv", JSONObject().also { o -> cov.forEach { o.put(it.id, it.cv) } })
}

fun StubServer.musicRoutes(r: StubServer.Req): MockResponse? {
    if (!r.path.startsWith("/api/mod/music/")) return null
    val me = r.me
    val b = r.body
    val parts = r.path.removePrefix("/api/mod/music/").split("/")
    val all = tracks.values.sortedByDescending { it.made }
    val mine = all.filter { it.owner == me.pub }
    val today = mine.count { System.nanoTime() - it.made < 86_400_000_000_000L }
    return when (parts[0]) {
        "home" -> ok(JSONObject().put("wave", items(me, all.filter { it.owner != me.pub && me.pub !in it.dislikes }.take(12)))
            .put("chart", items(me, all.sortedByDescending { it.plays }.take(20))).put("fresh", items(me, all.take(20)))
            .put("artists", JSONArray(all.map { it.owner }.distinct().map { groupJson(it) }))
            .put("albums", JSONArray(albums.values.map { albumJson(me, it) })).put("liked", all.count { me.pub in it.likes })
            .put("me", JSONObject().put("artist", mine.isNotEmpty()).put("name", stage(me)).put("left", UPLOADS_A_DAY - today).put("lim", UPLOADS_A_DAY).put("ban", false)))
        "wave" -> {
            val seen = r.q["seen"].orEmpty().split(",").toSet()
            ok(JSONObject().put("items", items(me, all.filter { it.id !in seen && me.pub !in it.dislikes }.take(r.q["n"]?.toIntOrNull() ?: 12))))
        }
        "file" -> tracks[parts.getOrNull(1)]?.let { MockResponse().setHeader("Content-Type", it.mime).setBody(Buffer().write(it.bytes)) }
            ?: json(404, JSONObject().put("error", "Нет такого трека"))
        "cover" -> {
            val t = tracks[parts.getOrNull(1)] ?: return json(404, JSONObject().put("error", "Нет такого трека"))
            if (r.method == "POST") {
                if (t.owner != me.pub) return err("Это не ваш трек")
                if (r.raw.isEmpty()) return err("Пустой файл")
                t.cover = r.raw; t.cv++
                ok(JSONObject().put("ok", true).put("track", trackJson(me, t)))
            } else t.cover?.let { MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(it)) } ?: json(404, JSONObject())
        }
        "up" -> {
            val title = r.q["title"].orEmpty().trim()
            when {
                title.isEmpty() -> err("Нужно название трека")
                r.raw.isEmpty() -> err("Пустой файл")
                today >= UPLOADS_A_DAY -> err("На сегодня загрузки кончились")
                else -> {
                    val t = StubServer.Track(hex(6), me.pub, title.take(80), r.q["artist"].orEmpty().trim().ifBlank { stage(me) }.take(80),
                        r.q["dur"]?.toIntOrNull() ?: 0, r.raw, r.mime.ifBlank { "audio/mpeg" })
                    tracks[t.id] = t
                    ok(JSONObject().put("ok", true).put("track", trackJson(me, t)))
                }
            }
        }
        "act" -> {
            val t = tracks[b.optString("id")] ?: return err("Нет такого трека")
            when (b.optString("act")) {
                "play" -> t.plays++
                "skip" -> t.skips++
                "like" -> { if (!t.likes.remove(me.pub)) t.likes += me.pub; t.dislikes -= me.pub }
                "dislike" -> { if (!t.dislikes.remove(me.pub)) t.dislikes += me.pub; t.likes -= me.pub }
                else -> return err("Неизвестное действие")
            }
            ok(JSONObject().put("ok", true).put("track", trackJson(me, t)))
        }
        "artist" -> { val key = r.q["key"].orEmpty(); ok(JSONObject().put("group", groupJson(key)).put("items", items(me, all.filter { it.owner == key }))) }
        "liked" -> ok(JSONObject().put("items", items(me, all.filter { me.pub in it.likes })))
        "search" -> { val q = r.q["q"].orEmpty().trim().lowercase(); ok(JSONObject().put("items", items(me, all.filter { q.isNotEmpty() && (q in it.title.lowercase() || q in it.artist.lowercase()) }))) }
        "mine" -> ok(JSONObject().put("name", stage(me)).put("items", items(me, mine))
            .put("stats", JSONObject().put("tracks", mine.size).put("plays", mine.sumOf { it.plays }).put("likes", mine.sumOf { it.likes.size })
                .put("fans", mine.flatMap { it.likes }.distinct().size)))
        "album" -> {
            if (r.method == "GET") {
                val a = albums[r.q["id"]] ?: return err("Нет такого альбома")
                val j = albumJson(me, a)
                return ok(JSONObject().put("album", j).put("items", items(me, j.getJSONArray("ids").let { ids -> (0 until ids.length()).mapNotNull { tracks[ids.getString(it)] } })))
            }
            val old = albums[b.optString("id")]
            if (old != null && old.getString("owner") != me.pub) return err("Это не ваш альбом")
            if (b.optString("act") == "del") { albums.remove(old?.getString("id") ?: return err("Нет такого альбома")); return ok(JSONObject().put("ok", true)) }
            val title = b.optString("title").trim()
            val ids = b.optJSONArray("ids") ?: JSONArray()
            if (title.isEmpty()) return err("Нужно название альбома")
            if (ids.length() == 0 || (0 until ids.length()).any { tracks[ids.getString(it)]?.owner != me.pub }) return err("Выберите свои треки")
            val a = (old ?: JSONObject().put("id", hex(6)).put("owner", me.pub)).put("title", title.take(80)).put("ids", ids)
            albums[a.getString("id")] = a
            ok(JSONObject().put("ok", true).put("album", albumJson(me, a)))
        }
        else -> null
    }
}
