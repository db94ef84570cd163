package wtf.gde.messenger.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import wtf.gde.messenger.AppVm

/** Prepares the picked file and keeps its first image result as the comment's photo. */
internal suspend fun pickCommentImage(
    ctx: Context,
    uri: Uri,
    vm: AppVm,
    photoState: MutableState<AppVm.Outgoing?>,
) {
    val r = MediaPrep.prepare(ctx, listOf(uri)) { vm.toast(it) }
    val photo = r.firstOrNull { it.mime.startsWith("image") }
    // Non-image results are dropped. If none is left, this stores null and clears any earlier
    // photo.
    photoState.value = photo
}
