package wtf.gde.messenger.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import wtf.gde.messenger.Net

// Bitmap loading: download via Net, decode on IO with an inSampleSize, and cache the result
// in ImgCache keyed by path and sample size.
object MImg {
    /**
     * Capped at 6 MiB of pixel bytes, since sizeOf reports each bitmap's byteCount.
     */
    private val small = object : LruCache<String, Bitmap>(6 * 1024 * 1024) {
        override fun sizeOf(key: String, v: Bitmap) = v.byteCount
    }

    /** Cache key carries the sample size so previews and full views never collide. */
    fun key(path: String, sample: Int) = "$path#s$sample"

    /** Decoded bitmap for [path], or null if it is empty or could not be loaded. */
    suspend fun load(path: String, sample: Int): Bitmap? {
        // An empty path returns before the cache lookup and the network call.
        if (path.isEmpty()) return null
        val k = key(path, sample)
        ImgCache.get(k)?.let { return it }
        val bmp = withContext(Dispatchers.IO) {
            Net.bytes(path)?.let { bytes ->
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
                    BitmapFactory.Options().apply { inSampleSize = sample })
            }
        } ?: return null
        ImgCache.put(k, bmp)
        return bmp
    }

    /** 24x24 thumbnail of [path], scaled from the sample-4 decode and kept in [small]. */
    suspend fun tiny(path: String): Bitmap? {
        small.get(path)?.let { return it }
        // Reuses the sample-4 decode, which also stays in ImgCache under its "#s4" key.
        val base = load(path, 4) ?: return null
        val t = withContext(Dispatchers.Default) {
            Bitmap.createScaledBitmap(base, 24, 24, true)
        }
        small.put(path, t)
        return t
    }
}
