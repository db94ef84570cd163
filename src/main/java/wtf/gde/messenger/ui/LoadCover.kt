/*
 * Reads a picked image as JPEG bytes on the Default dispatcher. It stores those bytes with a
 * bitmap decoded from them, or shows a toast if reading fails.
 */
package wtf.gde.messenger.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import wtf.gde.messenger.AppVm

internal suspend fun loadCover(
    vm: AppVm, ctx: Context, uri: Uri,
    cover: MutableState<ByteArray?>, coverBmp: MutableState<Bitmap?>,
) {
    val jpg = withContext(Dispatchers.Default) { readJpg(ctx, uri) }
    if (jpg == null) vm.toast("Не удалось прочитать фото") else {
        cover.value = jpg
        // The bitmap is decoded from the same bytes that are stored.
        coverBmp.value = BitmapFactory.decodeByteArray(jpg, 0, jpg.size)
    }
}
