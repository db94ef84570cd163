/*
 * Caches gift icons as Compose bitmaps keyed "gid:variant", rendered by JavaScript inside a
 * WebView. need drops keys already cached or pending, then attempt waits for web and ready,
 * retrying until the renderer answers; put decodes the returned data URL into map. reset clears
 * pending keys, drops the WebView and bumps rev.
 */
package wtf.gde.messenger.ui

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import org.json.JSONObject

// Кэш статичных иконок подарков: снимки берём из WebView рендерера.
object GiftSnap {
    var web: WebView? = null
    var ready = false
    val map = mutableStateMapOf<String, ImageBitmap>()
    var rev by mutableStateOf(0)
    private val asked = HashSet<String>()

    fun put(gid: String, dataUrl: String) {
        val i = dataUrl.indexOf("base64,")
        if (i < 0) return
        try {
            // i + 7 skips the seven-character "base64," marker; decode failures are swallowed and
            // leave no entry.
            val b = Base64.decode(dataUrl.substring(i + 7), Base64.DEFAULT)
            val bmp = BitmapFactory.decodeByteArray(b, 0, b.size) ?: return
            map[gid] = bmp.asImageBitmap()
        } catch (_: Throwable) {}
    }

    // Сброс: WebView заново, запросы снимков заново, rev сообщает об обновлении.
    fun reset() { asked.clear(); ready = false; web = null; rev++ }

    // key = "gid:variant".
    fun need(gid: String, variant: String) {
        val key = "$gid:$variant"
        // asked.add returns false for a key already in flight, so each key has one pending
        // request.
        if (map.containsKey(key) || !asked.add(key)) return
        attempt(key, gid, variant, 0)
    }

    private fun attempt(key: String, gid: String, variant: String, n: Int) {
        // After 30 tries the key leaves asked so a later need can start again.
        if (n >= 30) { asked.remove(key); return }
        val h = Handler(Looper.getMainLooper())
        val w = web
        if (w == null || !ready) { h.postDelayed({ attempt(key, gid, variant, n+1) }, 500); return }
        // Retries after 600 ms when the quoted reply is 40 characters or shorter or starts with
        // "err.
        w.evaluateJavascript("snap(" + JSONObject.quote(gid) + ",256,0.6," + JSONObject.quote("v:" + variant) + ")") { r ->
            // null/короткий ответ или ошибка - попробуем позже
            if (r == null || r.length <= 40 || r.startsWith("\"err")) h.postDelayed({ attempt(key, gid, variant, n+1) }, 600)
            else put(key, r.trim('"'))
        }
    }
}
