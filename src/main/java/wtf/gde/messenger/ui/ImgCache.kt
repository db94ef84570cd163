/*
 * Shared bitmap cache capped at 40 MiB of pixel bytes, measured by byteCount; the least recently
 * used entries are evicted first.
 */
package wtf.gde.messenger.ui

import android.graphics.Bitmap
import android.util.LruCache

object ImgCache {
    private val cache = object : LruCache<String, Bitmap>(40 * 1024 * 1024) {
        override fun sizeOf(key: String, v: Bitmap) = v.byteCount
    }
    fun get(k: String): Bitmap? = cache[k]
    fun put(k: String, b: Bitmap) { cache.put(k, b) }
    fun clear() = cache.evictAll()
}
