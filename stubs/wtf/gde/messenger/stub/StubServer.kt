/*
 * Stand-in for the app's own server, which can't be had here. A small working replacement on OkHttp's
 * MockWebServer: two HTTPS mirrors on this machine (a certificate made at start, trusted by this JVM), real
 * accounts, sessions and sign-ins kept in memory, and answers in the JSON shapes that the app's parsers read.
 * The outside service that confirms a sign-in is a plain stand-in too: it "sends" the code it issued, and
 * the sign-in is confirmed when the app posts that code. start() points the app at it (the gde.hosts setting).
 */
package wtf.gde.messenger.stub

import java.io.File
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class StubServer {
    class Account(val pub: String, var name: String) {
        var nick = ""
        var about = ""
        var handle = ""
        var shift = false
        var avatar = ""
        var avatarBytes: ByteArray? = null
        val since = System.currentTimeMillis() / 1000
        val made = System.nanoTime()
        /** ШК on the account; only the server moves them. What it has spent (less refunds) is its rating's points. */
        var balance = 0L
        var spent = 0L
        fun spend(n: Long) { balance -= n; spent += n }
        /** When it last made a request, in ms: it is online while its app polls. */
        @Volatile var seen = 0L
        var prime = false
        /** When Prime runs out, in seconds: set as a payment is confirmed. */
        var until = 0L
        /** Staff marks (none unless a test gives them): admin, creator (cof), a role badge and the moderator's rating. */
        var admin = false
        var cof = false
        var role: JSONObject? = null
        var rating = 0
        /** The Prime nick style; the last payment screenshot sent, with what it pays for and its status. */
        var nc = JSONObject()
        var pay = JSONObject()
        var email = ""
        var via = "tg"
        /** The id of the gift it wears (0: none). */
        var worn = 0
        /** Bug reports it sent. */
        val bugs = java.util.concurrent.CopyOnWriteArrayList<JSONObject>()
    }

    /** A bot: its own account (name, @username, avatar), its owner, commands and API token. */
    class Bot(val id: String, val acc: Account, val owner: String) {
        var cmds = JSONArray()
        var webhook = ""
        var token = ""
    }

    class Channel(val id: String, var name: String, val owner: String) {
        val posts = java.util.concurrent.CopyOnWriteArrayList<JSONObject>()
        val subs: MutableSet<String> = ConcurrentHashMap.newKeySet()
        val admins: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    /** An uploaded track: its file, cover, who likes and dislikes it, and how often it was played and skipped. */
    class Track(val id: String, val owner: String, val title: String, val artist: String, val dur: Int, val bytes: ByteArray, val mime: String) {
        val made = System.nanoTime()
        var cover: ByteArray? = null
        var cv = 0
        var plays = 0
        var skips = 0
        val likes: MutableSet<String> = ConcurrentHashMap.newKeySet()
        val dislikes: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    class SignIn(val code: String, val via: String, val at: Long) {
        var tries = 0
        var token: String? = null
    }

    class Group(val id: String, var name: String, val owner: String) {
        val members: MutableSet<String> = ConcurrentHashMap.newKeySet()
        val bots: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    private val rnd = SecureRandom()
    val groups = ConcurrentHashMap<String, Group>()
    val channels = ConcurrentHashMap<String, Channel>()
    val bots = ConcurrentHashMap<String, Bot>()
    /** Posts reposted to each account's story, by pub. */
    val stories = ConcurrentHashMap<String, java.util.concurrent.CopyOnWriteArrayList<JSONObject>>()
    /** NFT usernames by name: {name, tier, price, ts, owner, sale}; anonymous numbers by num: {num, fmt, tier, pct, price, ts, owner, sale}. */
    val unames = ConcurrentHashMap<String, JSONObject>()
    val anums = ConcurrentHashMap<String, JSONObject>()
    /** The numbers each account is offered to buy now, by pub. */
    val offers = ConcurrentHashMap<String, List<JSONObject>>()
    /** Ad campaigns by id: {id, owner, cid, pid, head, text, bud, cpm, st}; st "pending" until a moderator passes it. */
    val ads = ConcurrentHashMap<String, JSONObject>()
    /** Music tracks and albums by id (StubMusic.kt). */
    val tracks = ConcurrentHashMap<String, Track>()
    val albums = ConcurrentHashMap<String, JSONObject>()
    /** Gifts by id: {id, gid, name, owner, from, n, bd, sym, model, sale} (StubGifts.kt). */
    val gifts = ConcurrentHashMap<Int, JSONObject>()
    /**
     * Messages by chat: "g" (the general chat), "p:<group id>", "d:<pub>|<pub>" (the two pubs in order). Each change
     * (a new message, an edit, a reaction, a deletion) takes the next number from msgId as the message's "seq", and a
     * poll returns what changed after the seq it names; a new message's id is its first seq.
     */
    val chats = ConcurrentHashMap<String, MutableList<JSONObject>>()
    /** The last seq each account has read in a chat, by "<pub> <chat>". */
    val read = ConcurrentHashMap<String, Int>()
    /** Who is typing where: "<chat> <pub>" → when. */
    val typingAt = ConcurrentHashMap<String, Long>()
    /** The pinned message of the general chat (0: none). */
    @Volatile var pinned = 0
    /** Uploaded files (photos, videos, voice) by id: the bytes and their type. */
    val files = ConcurrentHashMap<String, Pair<ByteArray, String>>()
    /** Notifications for each account (by pub): new messages for it, gifts, notices; ids from noteId. */
    val notes = ConcurrentHashMap<String, java.util.concurrent.CopyOnWriteArrayList<JSONObject>>()
    val noteId = java.util.concurrent.atomic.AtomicLong()
    private val noteLock = Object()

    /** A notification for the account pub; a long-poll waiting for it returns at once. */
    fun note(pub: String, kind: String, title: String, text: String, hash: String) {
        notes.getOrPut(pub) { java.util.concurrent.CopyOnWriteArrayList() }.add(JSONObject().put("id", noteId.incrementAndGet()).put("kind", kind)
            .put("title", title).put("text", text).put("url", "https://localhost:${mirrors[0].port}/$hash"))
        synchronized(noteLock) { noteLock.notifyAll() }
    }

    /** Notifications after `after`, waiting up to `wait` seconds for one; with no after, only where the list stands. */
    private fun notifyPoll(me: Account, after: Long?, wait: Int): JSONObject {
        if (after == null) return JSONObject().put("last", noteId.get())
        val end = System.currentTimeMillis() + wait.coerceIn(0, 25) * 1000L
        while (true) {
            val items = notes[me.pub].orEmpty().filter { it.getLong("id") > after }
            val left = end - System.currentTimeMillis()
            if (items.isNotEmpty() || left <= 0) return JSONObject().put("items", JSONArray(items)).put("last", items.maxOfOrNull { it.getLong("id") } ?: after)
            synchronized(noteLock) { noteLock.wait(minOf(left, 500)) }
        }
    }

    /** Bot keyboard presses, "<pub> <message id> <row> <col>", for the bot that sent the keyboard. */
    val presses: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    /** Contacts: the names an account gave to others, by its pub. */
    val aliases = ConcurrentHashMap<String, MutableMap<String, String>>()
    val msgId = AtomicInteger()
    val accounts = ConcurrentHashMap<String, Account>()
    val sessions = ConcurrentHashMap<String, String>()
    /** Each session's device, by token: {id, dev, os, browser, ip, ts, via}; ended ones and QR sign-ins by pub. */
    val devices = ConcurrentHashMap<String, JSONObject>()
    val ended = ConcurrentHashMap<String, java.util.concurrent.CopyOnWriteArrayList<JSONObject>>()
    /** QR sign-ins waiting for a phone to confirm them, by qid: the computer that shows the code. */
    val qrs = ConcurrentHashMap<String, String>()
    /** E-mail codes sent by the stand-in mail service, by pub: the address and the code. */
    val mailCodes = ConcurrentHashMap<String, Pair<String, String>>()
    private val signIns = ConcurrentHashMap<String, SignIn>()
    /** Mirrors (by port) that answer 503, as a broken mirror would. */
    val down: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    val mirrors = listOf(MockWebServer(), MockWebServer())

    /** Starts both mirrors over TLS, trusts their certificate in this JVM and points the app at them. */
    fun start(): StubServer {
        // One certificate per JVM: the JVM's default TLS context keeps the trust it first read, and Robolectric
        // may load this class again in another sandbox.
        val cert = System.getProperty("stub.cert")?.let { HeldCertificate.decode(it) }
            ?: HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        System.setProperty("stub.cert", cert.certificatePem() + cert.privateKeyPkcs8Pem())
        val tls = HandshakeCertificates.Builder().heldCertificate(cert).build()
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("stub", cert.certificate) }
        val file = File.createTempFile("stub-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, PASS.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASS)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        for (m in mirrors) {
            m.useHttps(tls.sslSocketFactory(), false)
            m.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse =
                    if (m.port in down) json(503, JSONObject().put("error", "down"))
                    else try { handle(request) } catch (e: Exception) { json(500, JSONObject().put("error", e.toString())) }
            }
            m.start()
        }
        System.setProperty("gde.hosts", mirrors.joinToString(",") { "localhost:${it.port}" })
        val father = Account("BOTFATHER", "BotFather").also { it.handle = "botfather"; accounts[it.pub] = it }
        father.about = "Создаёт ботов и выдаёт токены"
        bots["father"] = Bot("father", father, "")
        return this
    }

    /** The outside sign-in service: the code it sent to the person signing in with this nonce. */
    fun codeFor(nonce: String): String? = signIns[nonce]?.code

    /** The nonce of the latest sign-in started. */
    @Volatile var lastNonce = ""

    fun accountOf(token: String?): Account? = token?.let { sessions[it] }?.let { accounts[it] }

    private fun handle(r: RecordedRequest): MockResponse {
        val full = r.path ?: "/"
        val path = full.substringBefore('?')
        val q = query(full)
        val raw = r.body.readByteArray()
        val body = if (r.method == "POST" && raw.isNotEmpty() && raw[0] == '{'.code.toByte()) JSONObject(String(raw)) else JSONObject()
        when (path) {
            "/api/auth/start" -> return ok(startSignIn(if (q["via"] == "max") "max" else "tg"))
            "/api/auth/poll" -> {
                val s = signIns[q["nonce"]] ?: return err("Код устарел")
                if (s.token != null) return ok(JSONObject().put("token", s.token))
                return ok(if (expired(s)) JSONObject().put("error", "Код устарел") else JSONObject().put("wait", true))
            }
            "/api/auth/verify" -> return ok(verify(body.optString("nonce"), body.optString("code")))
            "/auth/bot" -> return ok(JSONObject().put("code", codeFor(q["nonce"].orEmpty()).orEmpty()))
            "/api/public/gift-pack" -> return ok(giftPack(q["v"].orEmpty()))
        }
        val token = r.getHeader("Cookie")?.split(";")?.map { it.trim() }
            ?.firstOrNull { it.startsWith("glrnd_t=") }?.removePrefix("glrnd_t=")
        val me = accountOf(token) ?: return json(401, JSONObject().put("error", "Нужен вход"))
        me.seen = System.currentTimeMillis()
        return when {
            path == "/api/logout" -> { sessions.remove(token); ok(JSONObject().put("ok", true)) }
            path == "/api/mod/me" -> ok(meJson(me))
            path == "/api/mod/notify" -> ok(notifyPoll(me, q["after"]?.toLongOrNull(), q["wait"]?.toIntOrNull() ?: 0))
            path == "/api/mod/profile" && r.method == "POST" -> {
                if (body.has("shift")) me.shift = body.optBoolean("shift")
                if (body.has("nick")) me.nick = body.optString("nick").take(32)
                if (body.has("about")) me.about = body.optString("about").take(300)
                ok(JSONObject().put("ok", true))
            }
            path.startsWith("/api/mod/profile/") -> {
                val key = decode(path.removePrefix("/api/mod/profile/"))
                val p = accounts[key] ?: accounts.values.firstOrNull { it.handle.isNotEmpty() && it.handle.equals(key, ignoreCase = true) }
                    ?: return json(404, JSONObject().put("error", "Профиль не найден"))
                ok(profileJson(p))
            }
            path == "/api/mod/handle/check" -> {
                val e = handleError(q["h"].orEmpty(), me)
                ok(JSONObject().put("free", e == null).put("why", e.orEmpty()))
            }
            path == "/api/mod/handle" -> {
                val h = body.optString("handle").trim().lowercase()
                handleError(h, me)?.let { return err(it) }
                me.handle = h
                ok(JSONObject().put("ok", true).put("handle", h))
            }
            path == "/api/mod/avatar" -> {
                if (raw.isEmpty()) return err("Пустой файл")
                me.avatarBytes = raw; me.avatar = "v" + System.nanoTime()
                ok(JSONObject().put("ok", true).put("avatar", me.avatar))
            }
            path == "/api/mod/avatar/del" -> { me.avatarBytes = null; me.avatar = ""; ok(JSONObject().put("ok", true)) }
            path.startsWith("/api/mod/avatar/") -> {
                val bytes = accounts[decode(path.removePrefix("/api/mod/avatar/"))]?.avatarBytes
                    ?: return json(404, JSONObject().put("error", "Нет аватара"))
                MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(bytes))
            }
            else -> Req(me, r.method ?: "GET", path, q, body, raw, r.getHeader("Content-Type").orEmpty(), token.orEmpty()).let { rq ->
                chatRoutes(rq) ?: paidRoutes(rq) ?: botRoutes(rq) ?: marketRoutes(rq) ?: accountRoutes(rq) ?: channelRoutes(rq) ?: giftRoutes(rq) ?: musicRoutes(rq)
            } ?: json(404, JSONObject())
        }
    }

    /** A request of a signed-in account, as the area handlers (StubChats.kt, ...) read it. */
    class Req(val me: Account, val method: String, val path: String, val q: Map<String, String>, val body: JSONObject, val raw: ByteArray, val mime: String, val token: String = "")


    private fun startSignIn(via: String): JSONObject {
        val nonce = hex(12)
        signIns[nonce] = SignIn((100000 + rnd.nextInt(900000)).toString(), via, System.currentTimeMillis())
        lastNonce = nonce
        val bot = "https://localhost:${mirrors[0].port}/auth/bot?nonce=$nonce"
        return JSONObject().put("nonce", nonce).put("url", bot).put("via", via).put("ttl", TTL_MS / 1000)
    }

    private fun verify(nonce: String, code: String): JSONObject {
        val s = signIns[nonce]
        if (s == null || expired(s)) return JSONObject().put("error", "Код устарел, начните заново")
        if (s.code != code.trim()) { s.tries++; return JSONObject().put("error", "Неверный код") }
        val acc = account("Гость ${accounts.size + 1}")
        val token = hex(24)
        sessions[token] = acc.pub
        devices[token] = JSONObject().put("id", hex(6)).put("dev", "Android").put("os", "Android").put("browser", "Noyr")
            .put("ip", "127.0.0.1").put("ts", System.currentTimeMillis() / 1000).put("via", s.via)
        acc.via = s.via
        s.token = token
        return JSONObject().put("ok", true).put("token", token)
    }

    /** A new account, as a sign-in makes one. */
    fun account(name: String) = Account(hex(8), name).also { accounts[it.pub] = it }

    private fun expired(s: SignIn) = s.tries >= 5 || System.currentTimeMillis() - s.at > TTL_MS

    private fun handleError(h: String, me: Account): String? = when {
        !Regex("[a-z0-9_]{3,32}").matches(h.lowercase()) -> "От 3 до 32 знаков: латиница, цифры, _"
        accounts.values.any { it !== me && it.handle == h.lowercase() } -> "Имя занято"
        unames[h.lowercase()]?.let { it.optString("owner") != me.pub } == true -> "Имя занято"
        else -> null
    }

    fun meJson(a: Account): JSONObject = marks(a, JSONObject().put("pub", a.pub).put("name", a.name).put("nick", a.nick)
        .put("handle", a.handle).put("avatar", a.avatar).put("about", a.about).put("admin", a.admin).put("cof", a.cof).put("role", a.role)
        .put("shift", a.shift).put("balance", a.balance).put("cur", "ШК").put("since", a.since).put("rating", a.rating)
        .put("lvl", level(a)).put("lite", false).put("gift_pack", giftPack("").optString("ver"))
        .put("prime", JSONObject().put("on", a.prime)).put("fx", a.nc.takeIf { a.prime && it.length() > 0 }))

    private fun profileJson(a: Account): JSONObject = marks(a, JSONObject().put("pub", a.pub).put("nick", a.nick.ifBlank { a.name })
        .put("handle", a.handle).put("avatar", a.avatar).put("about", a.about).put("online", online(a))
        .put("shift", if (a.shift) 1 else 0).put("since", a.since).put("rating", a.rating)
        .put("unames", JSONArray(unames.values.filter { it.optString("owner") == a.pub }.map { JSONObject(it.toString()).apply { remove("owner") } })))
        .also { p -> bots.values.firstOrNull { it.acc === a }?.let { b -> p.put("bot", true).put("cmds", b.cmds).put("owner", accounts[b.owner]?.name.orEmpty()) } }

    /** What the account and its profile both show: the NFT mark of its handle, its worn gift, its active anonymous number. */
    private fun marks(a: Account, j: JSONObject): JSONObject = j.put("hnft", unames[a.handle]?.optString("owner") == a.pub).put("worn", wornJson(a))
        .also { p -> anums.values.firstOrNull { it.optString("owner") == a.pub && it.optBoolean("active") }?.let { p.put("anon", it) } }

    /** The rating's level: one every 100 points (ШК spent). The staff has no level (0). */
    fun level(a: Account) = if (a.admin) 0 else 1 + (a.spent / 100).toInt()
    /** Online: a request within the last 30 s (the app polls every few seconds while it runs). */
    fun online(a: Account) = System.currentTimeMillis() - a.seen < 30_000

    fun hex(n: Int) = ByteArray(n).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    fun decode(s: String) = URLDecoder.decode(s, "UTF-8")
    private fun query(p: String): Map<String, String> = p.substringAfter('?', "").split('&').filter { '=' in it }
        .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }

    fun ok(j: JSONObject) = json(200, j)
    /** A refusal the app shows as it is: 200 with an "error". */
    fun err(t: String) = ok(JSONObject().put("error", t))
    fun json(code: Int, j: JSONObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(j.toString())

    companion object {
        private const val PASS = "stubpass"
        private const val TTL_MS = 5 * 60_000L

        /** One server for the whole JVM: the trust store and the app's mirror list are set once. */
        val shared: StubServer by lazy { StubServer().start() }
    }
}
