/*
 * from returns three colors on every path, fallback included. Hues move as fractions of a turn
 * through colorFromUnit into hsvToColor, which wraps hue into 0..360 degrees and clamps saturation
 * and value, so callers may pass overshooting offsets.
 */
package wtf.gde.messenger.ui

import android.graphics.Bitmap
import androidx.compose.ui.graphics.Color
import kotlin.math.max
import kotlin.math.min

// Background palette from a cover: a hue histogram of a small scaled copy picks the two
// strongest colors, the third comes from the average color. Deterministic fallback from the id
// if the cover cannot be scaled.
object MPalette {
    /** Deterministic colors derived from a hash of [id]. */
    fun fallback(id: String): List<Color> {
        var h = 5381L
        // Multiply-by-33 string hash kept to 32 bits; for id "a": 5381*33+97 = 177670, and 177670
        // % 360 gives hue 190.
        for (ch in id) h = ((h shl 5) + h + ch.code) and 0xffffffffL
        val a = (h % 360).toFloat()
        val b = ((h shr 8) % 360).toFloat()
        val c = ((h shr 16) % 360).toFloat()
        return listOf(
            hsvToColor(a, 0.75f, 0.9f),
            hsvToColor(b, 0.80f, 0.85f),
            hsvToColor(c, 0.80f, 0.95f),
        )
    }

    private fun hsvToColor(h360: Float, s: Float, v: Float): Color {
        var h = h360 % 360f
        // Kotlin's % keeps the sign, so -30 becomes 330.
        if (h < 0) h += 360f
        return Color(android.graphics.Color.HSVToColor(floatArrayOf(h, s.coerceIn(0f, 1f), v.coerceIn(0f, 1f))))
    }

    private fun colorFromUnit(h01: Double, s: Double, v: Double): Color =
        hsvToColor((h01 * 360.0).toFloat(), s.toFloat(), v.toFloat())

    fun from(bmp: Bitmap, id: String): List<Color> {
        val n = 24
        val sm = try {
            Bitmap.createScaledBitmap(bmp, n, n, true)
        } catch (_: Throwable) {
            return fallback(id)
        }
        val px = IntArray(n * n)
        sm.getPixels(px, 0, n, 0, 0, n, n)

        // 12 hue sectors; only vibrant enough pixels vote (weight by s*v).
        val cnt = DoubleArray(12)
        val hue = DoubleArray(12)
        val sat = DoubleArray(12)
        var sr = 0.0; var sg = 0.0; var sb = 0.0
        val hsv = FloatArray(3)
        for (p in px) {
            val r = android.graphics.Color.red(p) / 255.0
            val g = android.graphics.Color.green(p) / 255.0
            val b = android.graphics.Color.blue(p) / 255.0
            // Sums run before the vibrancy filter, so every pixel counts toward the average.
            sr += r; sg += g; sb += b
            android.graphics.Color.RGBToHSV(android.graphics.Color.red(p), android.graphics.Color.green(p), android.graphics.Color.blue(p), hsv)
            val h = (hsv[0] / 360.0)
            val s = hsv[1].toDouble()
            val v = hsv[2].toDouble()
            if (v < 0.28 || s < 0.3) continue
            // min caps the sector at 11 should h reach 1.0.
            val k = min(11, (h * 12).toInt())
            val w = s * v
            cnt[k] += w
            hue[k] += h * w
            sat[k] += s * w
        }
        val tot = (n * n).toDouble()
        android.graphics.Color.RGBToHSV(
            (sr / tot * 255).toInt(), (sg / tot * 255).toInt(), (sb / tot * 255).toInt(), hsv
        )
        val avgH = hsv[0] / 360.0
        val avgS = hsv[1].toDouble()
        val avgB = hsv[2].toDouble()

        // Sectors whose summed s*v weight is at most 0.6 are ignored; the rest are ranked by
        // weight.
        val order = (0 until 12).filter { cnt[it] > 0.6 }.sortedByDescending { cnt[it] }
        // Saturation is boosted but capped at 0.9; value is scaled by 1.25 and held in 0.32..0.72,
        // so avgB 0.8 gives 0.72.
        val c = colorFromUnit(avgH, min(0.9, 1.3 * avgS + 0.1), max(0.32, min(0.72, 1.25 * avgB)))
        return if (order.isNotEmpty()) {
            val k0 = order[0]
            val h0 = hue[k0] / cnt[k0]
            val s0 = sat[k0] / cnt[k0]
            val a = colorFromUnit(h0, max(0.60, min(1.0, s0 + 0.10)), 0.92)
            val b = if (order.size > 1) {
                val k1 = order[1]
                colorFromUnit(hue[k1] / cnt[k1], max(0.55, min(1.0, sat[k1] / cnt[k1] + 0.1)), 0.86)
            } else {
                // With one qualifying sector, the second color shifts its hue by 0.07 turn; 0.97
                // becomes 1.04, which hsvToColor wraps to 14.4 degrees.
                colorFromUnit(h0 + 0.07, max(0.55, s0), 0.70)
            }
            listOf(a, b, c)
        } else {
            // No vibrant sector: low-saturation light and dark tints of the average hue.
            listOf(
                colorFromUnit(avgH, 0.22, 0.88),
                colorFromUnit(avgH, 0.18, 0.50),
                c,
            )
        }
    }
}
