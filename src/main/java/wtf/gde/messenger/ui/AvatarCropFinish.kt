/*
 * Runs the avatar crop on a background dispatcher, clears the busy flag, then passes the JPEG
 * bytes to onDone only if cropping produced them.
 */
package wtf.gde.messenger.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun finishAvatarCrop(
    context: Context,
    bitmap: Bitmap,
    scale: MutableState<Float>,
    ox: MutableState<Float>,
    oy: MutableState<Float>,
    busy: MutableState<Boolean>,
    onDone: (ByteArray) -> Unit
) {
    val bytes = withContext(Dispatchers.Default) {

        cropAvatarJpeg(context, bitmap, scale, ox, oy)
    }

    // Reset even when cropping failed and bytes is null, so the caller is never left busy.
    busy.value = false

    bytes?.let(onDone)
}
