/*
 * Runs a loopback-only proxy that accepts CONNECT requests, resolves hosts through Net.resolve and
 * relays bytes to the first reachable address. start opens the listener once and spawns an accept
 * loop; handle parses each request, dials upstream, answers 200 and runs one pipe per direction.
 */
package wtf.gde.messenger

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * Минимальный локальный HTTP-прокси на 127.0.0.1, понимающий только CONNECT:
 * адреса хоста берёт из Net.resolve и туннелирует соединение.
 */
object DnsProxy {
    @Volatile private var server: ServerSocket? = null

    /** Стартовать (если ещё не) и вернуть порт 127.0.0.1. */
    @Synchronized
    @Throws(IOException::class)
    fun start(): Int {
        val s = server
        if (s != null && !s.isClosed) return s.localPort
        val socket = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        server = socket
        thread(name = "gde-dnsproxy", isDaemon = true) {
            while (!socket.isClosed) {
                // accept throws once the socket is closed, which ends the loop.
                val client = try { socket.accept() } catch (_: Exception) { break }
                thread(isDaemon = true) { handle(client) }
            }
        }
        return socket.localPort
    }

    val port: Int get() = server?.localPort ?: 0

    private fun handle(c: Socket) {
        var up: Socket? = null
        try {
            c.soTimeout = 20000
            val inp = c.getInputStream()
            // читаем CONNECT-заголовок до \r\n\r\n (не более 8192 символов)
            val sb = StringBuilder()
            // Reads one byte at a time so nothing past the blank line is consumed before the
            // tunnel starts.
            while (sb.length < 8192 && !sb.endsWith("\r\n\r\n")) {
                val b = inp.read(); if (b < 0) return
                sb.append(b.toChar())
            }
            val first = sb.lineSequence().first().trim()
            val parts = first.split(" ")
            if (parts.size < 2 || !parts[0].equals("CONNECT", true)) {
                c.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\n\r\n".toByteArray())
                return
            }
            val hp = parts[1]
            // For "example.com:8443" host is "example.com" and port 8443; with no colon or a
            // non-numeric port, port falls back to 443.
            val host = hp.substringBeforeLast(":")
            val port = hp.substringAfterLast(":", "443").toIntOrNull() ?: 443

            // перебираем адреса из Net.resolve до первого удачного соединения
            var lastErr: Exception? = null
            for (a in Net.resolve(host)) {
                try {
                    val s = Socket()
                    s.connect(InetSocketAddress(a, port), 10000)
                    up = s
                    break
                } catch (e: Exception) {
                    lastErr = e
                }
            }
            // Any failure here lands in the catch below, which answers 502.
            if (up == null) throw (lastErr ?: java.io.IOException("нет адреса"))
            val u = up

            c.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".toByteArray())
            c.getOutputStream().flush()
            // Clears the header timeout so an idle tunnel is not cut off.
            c.soTimeout = 0

            // Двунаправленный пайп
            val t = thread(isDaemon = true) { pipe(u, c) }
            pipe(c, u)
            // After client EOF, waits up to 2 s for the upstream copy before finally closes both
            // sockets.
            t.join(2000)
        } catch (_: Exception) {
            try { c.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\n\r\n".toByteArray()) } catch (_: Exception) {}
        } finally {
            try { c.close() } catch (_: Exception) {}
            try { up?.close() } catch (_: Exception) {}
        }
    }

    private fun pipe(a: Socket, b: Socket) {
        try {
            val buf = ByteArray(16384)
            val i = a.getInputStream(); val o = b.getOutputStream()
            while (true) { val n = i.read(buf); if (n < 0) break; o.write(buf, 0, n); o.flush() }
        } catch (_: Exception) {
        } finally {
            // Half-closes the destination so its peer sees end of stream while the other direction
            // keeps running.
            try { b.shutdownOutput() } catch (_: Exception) {}
        }
    }
}
