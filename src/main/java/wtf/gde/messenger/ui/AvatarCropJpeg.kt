/*
 * Maps the on-screen square viewport, with its zoom and pan, back onto bitmap pixels, cuts out
 * that square and encodes it as JPEG; any exception yields null.
 */
package wtf.gde.messenger.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import java.io.ByteArrayOutputStream

internal fun cropAvatarJpeg(
    context: Context,
    bitmap: Bitmap,
    scale: MutableState<Float>,
    ox: MutableState<Float>,
    oy: MutableState<Float>
): ByteArray? {
    return runCatching {
        // The viewport side is taken as 300 dp in pixels.
        val vpPx = (context.resources.displayMetrics.density * 300f)

        val iw = bitmap.width.toFloat()
        val ih = bitmap.height.toFloat()

        // The base factor makes the shorter side fill the viewport, then zoom multiplies it; e.g.
        // vpPx 600, bitmap 1200x800, scale 1 gives s 0.75, wPx 900, hPx 600.
        val s = vpPx / minOf(iw, ih) * scale.value
        val wPx = iw * s
        val hPx = ih * s

        // Half the overflow per axis is the allowed pan; in the example mxPx 150, myPx 0.
        val mxPx = maxOf(0f, (wPx - vpPx) / 2f)
        val myPx = maxOf(0f, (hPx - vpPx) / 2f)

        val cx = ox.value.coerceIn(-mxPx, mxPx)
        val cy = oy.value.coerceIn(-myPx, myPx)

        // The viewport measured in bitmap pixels: 600 / 0.75 = 800, clamped so the square fits the
        // bitmap.
        val side = (vpPx / s).toInt().coerceIn(1, minOf(bitmap.width, bitmap.height))

        // With cx 0 the example gives x = 150 / 0.75 = 200, centring the 800 square in the 1200
        // width; a positive offset moves the window left.
        val x = (((wPx - vpPx) / 2f - cx) / s).toInt().coerceIn(0, bitmap.width - side)
        val y = (((hPx - vpPx) / 2f - cy) / s).toInt().coerceIn(0, bitmap.height - side)

        val cropped = Bitmap.createBitmap(bitmap, x, y, side, side)

        // Crops wider than 512 are filtered down to 512x512; smaller ones keep their size.
        val resized = if (side > 512)
            Bitmap.createScaledBitmap(cropped, 512, 512, true)
        else
            cropped

        ByteArrayOutputStream().let { bo ->

            resized.compress(Bitmap.CompressFormat.JPEG, 88, bo)
            bo.toByteArray()
        }
    }.getOrNull()
}
