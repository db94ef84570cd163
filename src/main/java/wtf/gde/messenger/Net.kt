/*
 * Sends JSON requests to the server through a list of mirror hosts. Each request tries the hosts
 * in turn, starting from the last one that answered, and remembers the one that succeeded in
 * hostIdx. Host names resolve through system DNS, then DNS-over-HTTPS, then a fixed address for
 * the server's own domain. Once a token is set, it is sent as a cookie with API calls, media
 * headers and downloads, and a 401 response becomes AuthException. Uploads and long polls use the
 * same client with longer timeouts.
 */
package wtf.gde.messenger

import java.io.IOException
import java.net.InetAddress
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** HTTP-клиент с перебором зеркал, запасным DNS и авторизацией по токену. */
object Net {

    /** Зеркала; настройка gde.hosts (host[:port] через запятую) заменяет их, например на сервер этой машины. */
    val HOSTS = System.getProperty("gde.hosts")?.split(",")?.filter { it.isNotBlank() }?.ifEmpty { null }
        ?: listOf("chat.server.example", "moder.server.example", "map.server.example", "server.example")
    /**
     * Index into HOSTS of the last mirror that gave a usable response; call and upload start their
     * rotation here.
     */
    @Volatile private var hostIdx = 0
    /**
     * Session token sent as the glrnd_t cookie; when it is null or blank, requests go out with no
     * cookie.
     */
    @Volatile var token: String? = null

    /**
     * Plain client with short timeouts for DNS-over-HTTPS queries; it does not go through resolve,
     * and its endpoints are IP literals, so no name lookup is involved.
     */
    private val doh = OkHttpClient.Builder().connectTimeout(6, TimeUnit.SECONDS).readTimeout(6, TimeUnit.SECONDS).build()

    /**
     * Main client; every host name it connects to is looked up through resolve.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(25, TimeUnit.SECONDS)
        .dns(object : Dns { override fun lookup(host: String): List<InetAddress> = Net.resolve(host) })
        .build()
    /**
     * Long-poll variant: 40 s read timeout instead of 25, built on first use and sharing the main
     * client's pool and DNS.
     */
    private val slow by lazy { client.newBuilder().readTimeout(40, TimeUnit.SECONDS).build() }

    /**
     * Queries each DoH endpoint in order and returns the first non-empty list of addresses; errors
     * and empty answers fall through to the next endpoint, and an empty list means neither
     * produced an address.
     */
    private fun dohLookup(host: String): List<InetAddress> {
        for (ep in listOf("https://8.8.8.8/resolve?name=$host&type=A", "https://1.1.1.1/dns-query?name=$host&type=A")) {
            try {
                val body = doh.newCall(Request.Builder().url(ep).header("Accept", "application/dns-json").build()).execute()
                    .use { it.body?.string().orEmpty() }
                val answers = JSONObject(body).optJSONArray("Answer") ?: continue
                val list = ArrayList<InetAddress>()
                for (i in 0 until answers.length()) {
                    val a = answers.getJSONObject(i)
                    // Only type 1 (A) records are kept, so CNAME entries in the answer are
                    // skipped.
                    if (a.optInt("type") != 1) continue
                    val parts = a.optString("data").split(".").mapNotNull { it.toIntOrNull() }
                    if (parts.size == 4) list.add(InetAddress.getByAddress(host, ByteArray(4) { parts[it].toByte() }))
                }
                if (list.isNotEmpty()) return list
            } catch (_: Exception) {}
        }
        return emptyList()
    }

    /** Прямой IP самого сервера — запасной вариант, если имя не резолвится. */
    private const val FALLBACK_IP = "203.0.113.18"

    /**
     * Only an UnknownHostException from system DNS triggers DoH; if DoH also finds nothing, names
     * ending in server.example get FALLBACK_IP and any other name rethrows the original exception.
     */
    fun resolve(host: String): List<InetAddress> = try {
        Dns.SYSTEM.lookup(host)
    } catch (e: UnknownHostException) {
        dohLookup(host).ifEmpty {
            if (host.endsWith("server.example")) listOf(InetAddress.getByAddress(host, FALLBACK_IP.split(".").map { it.toInt().toByte() }.toByteArray()))
            else throw e
        }
    }

    /**
     * Base request for one mirror: JSON Accept header, fixed User-Agent and the session cookie
     * when a token is set.
     */
    private fun build(host: String, path: String): Request.Builder {
        val b = Request.Builder().url("https://$host$path")
            .header("Accept", "application/json").header("User-Agent", "Sample-Messenger/1.4.19 (Android)")
        token?.takeIf { it.isNotBlank() }?.let { b.header("Cookie", "glrnd_t=$it") }
        return b
    }

    /**
     * Tries each mirror once. Transport errors, a 404 without an error field, 5xx and non-JSON
     * bodies move on to the next host and are recorded in errs. A 401, a 404 with an error field
     * and any other 4xx stop at once.
     */
    private fun call(cli: OkHttpClient, path: String, body: JSONObject? = null): JSONObject {
        val errs = ArrayList<String>()
        for (k in HOSTS.indices) {
            // With 4 hosts and hostIdx 2, the order is 2, 3, 0, 1.
            val i = (hostIdx + k) % HOSTS.size
            val code: Int; val text: String
            try {
                val b = build(HOSTS[i], path)
                if (body != null) b.post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                val (c, t) = cli.newCall(b.build()).execute().use { it.code to (it.body?.string() ?: "") }
                code = c; text = t
            } catch (e: IOException) { errs.add("${HOSTS[i]}: ${e.javaClass.simpleName}"); continue }

            if (code == 401) throw AuthException()
            // An empty body counts as an empty JSON object; text that does not parse becomes null.
            val j = try { JSONObject(text.ifBlank { "{}" }) } catch (_: Exception) { null }
            if (j != null && code == 404 && j.has("error")) throw ApiException(code, j.optString("error")) // осмысленное «не найдено»
            if (code == 404 || code >= 500) { errs.add("${HOSTS[i]}: $code"); continue }
            if (j == null) { errs.add("${HOSTS[i]}: не JSON"); continue }
            if (code >= 400) throw ApiException(code, j.optString("error").ifBlank { "Ошибка сервера ($code)" })
            hostIdx = i
            return j
        }
        // Reached only when every host failed softly; the message lists each host with its reason.
        throw ApiException(0, "Нет связи с сервером. " + errs.joinToString("; "))
    }

    /**
     * Only via equal to "max" adds via=max; any other value, including null, uses the default
     * path.
     */
    fun start(via: String?): JSONObject = call(client,
        if (via == "max") "/api/auth/start?via=max&consent=1" else "/api/auth/start?consent=1")
    /**
     * The nonce is URL-encoded because it goes into a query parameter.
     */
    fun poll(nonce: String): JSONObject = call(client, "/api/auth/poll?nonce=" + URLEncoder.encode(nonce, "UTF-8"))
    fun longPoll(path: String): JSONObject = call(slow, path)
    fun get(path: String): JSONObject = call(client, path)
    fun post(path: String, body: JSONObject): JSONObject = call(client, path, body)

    // ===== Вложения =====

    /** Абсолютный URL вложения на текущем зеркале. */
    fun mediaUrl(path: String): String = "https://${HOSTS[(hostIdx) % HOSTS.size]}$path"

    /** Заголовки для загрузки медиа: токен-cookie + UA. */
    fun mediaHeaders(): Map<String, String> {
        // Same User-Agent and cookie as build, for loaders that take headers as a map.
        val h = HashMap<String, String>()
        h["User-Agent"] = "Sample-Messenger/1.4.19 (Android)"
        token?.takeIf { it.isNotBlank() }?.let { h["Cookie"] = "glrnd_t=$it" }
        return h
    }

    /** Скачать байты вложения через client (тот же резолв с fallback); первый ответивший хост решает результат. */
    fun bytes(path: String): ByteArray? {
        // Tries hosts in list order, not from hostIdx. Any HTTP response ends the loop, so a 404
        // from the first reachable mirror returns null without trying the rest.
        for (h in HOSTS) {
            try {
                val b = Request.Builder().url("https://$h$path")
                token?.takeIf { it.isNotBlank() }?.let { b.header("Cookie", "glrnd_t=$it") }
                return client.newCall(b.build()).execute().use { r -> if (r.code in 200..299) r.body?.bytes() else null }
            } catch (_: IOException) {}
        }
        return null
    }

    /** Загрузить вложение: POST сырых байт на path; вернёт JSON-ответ сервера. */
    fun upload(path: String, data: ByteArray, mime: String = "image/jpeg"): JSONObject {
        // Same rotation as call, but every status of 400 or more except 401 throws at once. Only
        // the last IOException is kept for the final message.
        var lastE: IOException? = null
        for (k in HOSTS.indices) {
            val i = (hostIdx + k) % HOSTS.size
            val code: Int; val text: String
            try {
                val b = build(HOSTS[i], path)
                b.post(data.toRequestBody(mime.toMediaType()))
                val (c, t) = bulk.newCall(b.build()).execute().use { it.code to (it.body?.string() ?: "") }
                code = c; text = t
            } catch (e: IOException) { lastE = e; continue }
            if (code == 401) throw AuthException()
            // continue inside the catch moves to the next host when the body is not JSON.
            val j = try { JSONObject(text.ifBlank { "{}" }) } catch (_: Exception) { continue }
            if (code >= 400) throw ApiException(code, j.optString("error").ifBlank { "Ошибка сервера ($code)" })
            hostIdx = i
            return j
        }
        throw ApiException(0, "Нет связи с сервером" + (lastE?.let { ": ${it.javaClass.simpleName}" } ?: ""))
    }

    /**
     * Client for uploads with 180 s write and read timeouts for large bodies, created on first
     * upload.
     */
    private val bulk: OkHttpClient by lazy {
        client.newBuilder().writeTimeout(180, TimeUnit.SECONDS).readTimeout(180, TimeUnit.SECONDS).build()
    }

    /**
     * Best effort: posts an empty object and ignores every failure, including AuthException; token
     * is left unchanged.
     */
    fun logout() { try { call(client, "/api/logout", JSONObject()) } catch (_: Exception) {} }
}
