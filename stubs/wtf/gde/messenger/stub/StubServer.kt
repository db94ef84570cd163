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
    }

    class SignIn(val code: String, val via: String, val at: Long) {
        var tries = 0
        var token: String? = null
    }

    class Group(val id: String, var name: String, val owner: String) {
        val members: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    private val rnd = SecureRandom()
    val groups = ConcurrentHashMap<String, Group>()
    /** Messages by chat: "g" (the general chat), "p:<group id>", "d:<pub>|<pub>" (the two pubs in order). */
    val chats = ConcurrentHashMap<String, MutableList<JSONObject>>()
    /** The last message id each account has read in a chat, by "<pub> <chat>". */
    private val read = ConcurrentHashMap<String, Int>()
    /** Contacts: the names an account gave to others, by its pub. */
    val aliases = ConcurrentHashMap<String, MutableMap<String, String>>()
    private val msgId = AtomicInteger()
    val accounts = ConcurrentHashMap<String, Account>()
    private val sessions = ConcurrentHashMap<String, String>()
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
                val s = signIns[q["nonce"]] ?: return ok(JSONObject().put("error", "Код устарел"))
                if (s.token != null) return ok(JSONObject().put("token", s.token))
                return ok(if (expired(s)) JSONObject().put("error", "Код устарел") else JSONObject().put("wait", true))
            }
            "/api/auth/verify" -> return ok(verify(body.optString("nonce"), body.optString("code")))
            "/auth/bot" -> return ok(JSONObject().put("code", codeFor(q["nonce"].orEmpty()).orEmpty()))
        }
        val token = r.getHeader("Cookie")?.split(";")?.map { it.trim() }
            ?.firstOrNull { it.startsWith("glrnd_t=") }?.removePrefix("glrnd_t=")
        val me = accountOf(token) ?: return json(401, JSONObject().put("error", "Нужен вход"))
        return when {
            path == "/api/logout" -> { sessions.remove(token); ok(JSONObject().put("ok", true)) }
            path == "/api/mod/me" -> ok(meJson(me))
            path == "/api/mod/profile" && r.method == "POST" -> {
                if (body.has("shift")) me.shift = body.optBoolean("shift")
                if (body.has("nick")) me.nick = body.optString("nick").take(32)
                if (body.has("about")) me.about = body.optString("about").take(300)
                ok(JSONObject().put("ok", true))
            }
            path.startsWith("/api/mod/profile/") -> {
                val p = accounts[decode(path.removePrefix("/api/mod/profile/"))]
                    ?: return json(404, JSONObject().put("error", "Профиль не найден"))
                ok(profileJson(p))
            }
            path == "/api/mod/handle/check" -> {
                val e = handleError(q["h"].orEmpty(), me)
                ok(JSONObject().put("free", e == null).put("why", e.orEmpty()))
            }
            path == "/api/mod/handle" -> {
                val h = body.optString("handle").trim().lowercase()
                handleError(h, me)?.let { return ok(JSONObject().put("error", it)) }
                me.handle = h
                ok(JSONObject().put("ok", true).put("handle", h))
            }
            path == "/api/mod/avatar" -> {
                if (raw.isEmpty()) return ok(JSONObject().put("error", "Пустой файл"))
                me.avatarBytes = raw; me.avatar = "v" + System.nanoTime()
                ok(JSONObject().put("ok", true).put("avatar", me.avatar))
            }
            path == "/api/mod/avatar/del" -> { me.avatarBytes = null; me.avatar = ""; ok(JSONObject().put("ok", true)) }
            path.startsWith("/api/mod/avatar/") -> {
                val bytes = accounts[decode(path.removePrefix("/api/mod/avatar/"))]?.avatarBytes
                    ?: return json(404, JSONObject().put("error", "Нет аватара"))
                MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(bytes))
            }
            path == "/api/mod/dm" -> ok(JSONObject().put("items", JSONArray(dmThreads(me))))
            path == "/api/mod/grp" -> ok(JSONObject().put("items", JSONArray(groups.values.filter { me.pub in it.members }.map { g ->
                threadJson(me, "p:" + g.id).put("id", g.id).put("name", g.name).put("count", g.members.size)
            }.sortedByDescending { it.optLong("ts") })))
            path == "/api/mod/dm/people" -> {
                val t = q["q"].orEmpty().trim().removePrefix("@").lowercase()
                ok(JSONObject().put("items", JSONArray(accounts.values.filter { it !== me && (t.isEmpty() ||
                    listOf(it.name, it.nick, it.handle).any { n -> n.lowercase().contains(t) }) }
                    .sortedBy { it.since }.take(q["lim"]?.toIntOrNull() ?: 50).map(::personJson))))
            }
            path == "/api/mod/alias" && r.method == "POST" -> {
                val m = aliases.getOrPut(me.pub) { ConcurrentHashMap() }
                val name = body.optString("name").trim()
                if (name.isEmpty()) m.remove(body.optString("pub")) else m[body.optString("pub")] = name
                ok(JSONObject().put("ok", true))
            }
            path == "/api/mod/alias" -> ok(JSONObject().put("items", JSONArray(aliases[me.pub].orEmpty().mapNotNull { (pub, name) ->
                accounts[pub]?.let { personJson(it).put("name", name) }
            })))
            else -> chatOf(me, path)?.let { chat ->
                if (r.method == "POST") {
                    if (body.optString("kind") == "text" && body.optString("text").isBlank()) return ok(JSONObject().put("error", "Пустое сообщение"))
                    val m = say(me, chat, body)
                    ok(JSONObject().put("msg", view(me, m)).put("seq", m.getInt("id")))
                } else ok(poll(me, chat, q["after"]?.toIntOrNull() ?: 0))
            } ?: json(404, JSONObject())
        }
    }

    /** The chat that a conversation's base path names, if this account may read it. */
    private fun chatOf(me: Account, path: String): String? = when {
        path == "/api/mod/chat" -> "g"
        path.startsWith("/api/mod/dm/") -> accounts[decode(path.removePrefix("/api/mod/dm/"))]?.let { dmKey(me.pub, it.pub) }
        path.startsWith("/api/mod/grp/") -> groups[decode(path.removePrefix("/api/mod/grp/"))]?.takeIf { me.pub in it.members }?.let { "p:" + it.id }
        else -> null
    }

    fun dmKey(a: String, b: String) = "d:" + listOf(a, b).sorted().joinToString("|")

    /** Another account's message in a chat, as the app sends it (kind, text, ...). */
    fun say(from: Account, chat: String, body: JSONObject): JSONObject {
        val m = JSONObject(body.toString()).put("id", msgId.incrementAndGet()).put("ts", System.currentTimeMillis() / 1000)
            .put("apub", from.pub).put("by", display(from)).put("avatar", from.avatar)
        body.optInt("reply").takeIf { it > 0 }?.let { id -> chats[chat]?.firstOrNull { it.getInt("id") == id } }
            ?.let { m.put("rep", JSONObject().put("id", it.getInt("id")).put("by", it.optString("by")).put("text", it.optString("text"))) }
        m.remove("reply")
        chats.getOrPut(chat) { java.util.Collections.synchronizedList(ArrayList()) }.add(m)
        read["${from.pub} $chat"] = m.getInt("id")
        return m
    }

    /** Messages after `after`, the latest 100 at most; reading them marks them read. */
    private fun poll(me: Account, chat: String, after: Int): JSONObject {
        val all = synchronized(chats.getOrPut(chat) { java.util.Collections.synchronizedList(ArrayList()) }) { chats[chat]!!.toList() }
        val seq = all.lastOrNull()?.getInt("id") ?: 0
        read["${me.pub} $chat"] = seq
        val r = JSONObject().put("items", JSONArray(all.filter { it.getInt("id") > after }.takeLast(100).map { view(me, it) })).put("seq", seq)
        if (chat.startsWith("d:")) chat.removePrefix("d:").split("|").firstOrNull { it != me.pub }?.let { accounts[it] }?.let { r.put("peer", personJson(it)) }
        return r
    }

    private fun view(me: Account, m: JSONObject) = JSONObject(m.toString()).put("mine", m.optString("apub") == me.pub)

    /** The latest message of a chat as a list row shows it, and how many this account hasn't read. */
    private fun threadJson(me: Account, chat: String): JSONObject {
        val all = chats[chat]?.let { synchronized(it) { it.toList() } }.orEmpty()
        val last = all.lastOrNull() ?: return JSONObject().put("ts", 0).put("last", "").put("unread", 0)
        val seen = read["${me.pub} $chat"] ?: 0
        return JSONObject().put("ts", last.getLong("ts")).put("kind", last.optString("kind", "text"))
            .put("last", last.optString("text").ifBlank { "[" + last.optString("kind", "text") + "]" })
            .put("mine", last.optString("apub") == me.pub)
            .put("unread", all.count { it.getInt("id") > seen && it.optString("apub") != me.pub })
    }

    private fun dmThreads(me: Account): List<JSONObject> = chats.keys.filter { it.startsWith("d:") && me.pub in it.removePrefix("d:").split("|") }
        .mapNotNull { chat -> accounts[chat.removePrefix("d:").split("|").firstOrNull { it != me.pub } ?: me.pub]?.let { threadJson(me, chat).put("peer", personJson(it)) } }
        .sortedByDescending { it.optLong("ts") }

    private fun display(a: Account) = a.nick.ifBlank { a.name }

    private fun personJson(a: Account): JSONObject = JSONObject().put("pub", a.pub).put("name", display(a)).put("handle", a.handle)
        .put("avatar", a.avatar).put("online", true)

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
        s.token = token
        return JSONObject().put("ok", true).put("token", token)
    }

    /** A new account, as a sign-in makes one. */
    fun account(name: String) = Account(hex(16), name).also { accounts[it.pub] = it }

    private fun expired(s: SignIn) = s.tries >= 5 || System.currentTimeMillis() - s.at > TTL_MS

    private fun handleError(h: String, me: Account): String? = when {
        !Regex("[a-z0-9_]{3,32}").matches(h.lowercase()) -> "От 3 до 32 знаков: латиница, цифры, _"
        accounts.values.any { it !== me && it.handle == h.lowercase() } -> "Имя занято"
        else -> null
    }

    fun meJson(a: Account): JSONObject = JSONObject().put("pub", a.pub).put("name", a.name).put("nick", a.nick)
        .put("handle", a.handle).put("avatar", a.avatar).put("about", a.about).put("admin", false)
        .put("shift", a.shift).put("balance", 0).put("cur", "ШК").put("since", a.since).put("rating", 0)
        .put("lvl", 1).put("lite", false)

    private fun profileJson(a: Account): JSONObject = JSONObject().put("pub", a.pub).put("nick", a.nick.ifBlank { a.name })
        .put("handle", a.handle).put("avatar", a.avatar).put("about", a.about).put("online", true)
        .put("shift", if (a.shift) 1 else 0).put("since", a.since).put("rating", 0).put("unames", JSONArray())

    private fun hex(n: Int) = ByteArray(n).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")
    private fun query(p: String): Map<String, String> = p.substringAfter('?', "").split('&').filter { '=' in it }
        .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }

    private fun ok(j: JSONObject) = json(200, j)
    private fun json(code: Int, j: JSONObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(j.toString())

    companion object {
        private const val PASS = "stubpass"
        private const val TTL_MS = 5 * 60_000L

        /** One server for the whole JVM: the trust store and the app's mirror list are set once. */
        val shared: StubServer by lazy { StubServer().start() }
    }
}
