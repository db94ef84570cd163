package wtf.gde.messenger.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.LruCache
import com.caverock.androidsvg.SVG

/** Декодит inline-SVG в Bitmap через AndroidSVG и кэширует по ключу. */
object SvgCache {
    // LRU на 24 МБ, размер записи — байты битмапа.
    private val cache = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
        // Entries are sized in bytes, so one 1024×1024 ARGB_8888 bitmap costs 4 MB and six fill
        // the 24 MB budget.
        override fun sizeOf(key: String, v: Bitmap) = v.byteCount
    }

    /** Готовый bitmap, если уже отрендерен. */
    fun get(key: String): Bitmap? = cache[key]

    /** Рендер svgStr в w×h с кэшем. null — если SVG не распарсился. */
    fun render(key: String, svgStr: String, w: Int, h: Int): Bitmap? {
        // Lookup uses only key, so a later call with other svgStr, w or h returns the first
        // bitmap.
        cache[key]?.let { return it }
        return try {
            val svg = SVG.getFromString(svgStr)
            svg.documentWidth = w.toFloat()
            svg.documentHeight = h.toFloat()
            // Clamped to 1 because createBitmap rejects zero or negative sizes.
            val bmp = Bitmap.createBitmap(w.coerceAtLeast(1), h.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            Canvas(bmp).also { svg.renderToCanvas(it) }
            cache.put(key, bmp)
            bmp
        } catch (_: Throwable) { null }
    }
}
