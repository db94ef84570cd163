/*
 * Turns pinch and pan gestures into the shared scale and offset states. The pointer area's width
 * is used as the square viewport side. Offsets are clamped so the scaled image still covers the
 * viewport.
 */
package wtf.gde.messenger.ui

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectAvatarGestures(
    bitmap: Bitmap,
    scale: MutableState<Float>,
    ox: MutableState<Float>,
    oy: MutableState<Float>
) {
    detectTransformGestures { _, pan, zoom, _ ->

        val vp = size.width.toFloat()

        // 1 means the shorter side just fills the viewport; zoom stops at 6.
        scale.value = (scale.value * zoom).coerceIn(1f, 6f)

        val iw = bitmap.width.toFloat()
        val ih = bitmap.height.toFloat()

        val s = vp / minOf(iw, ih) * scale.value

        // This is zero when an axis does not overflow, which pins that offset to 0. After a
        // zoom-out, the offset is clamped back within the smaller range.
        val mx = maxOf(0f, (iw * s - vp) / 2f)
        val my = maxOf(0f, (ih * s - vp) / 2f)

        ox.value = (ox.value + pan.x).coerceIn(-mx, mx)
        oy.value = (oy.value + pan.y).coerceIn(-my, my)
    }
}
