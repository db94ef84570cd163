/*
 * Sets a cover on an existing track: the picked image is cropped to JPEG off the main thread, then
 * uploaded on the IO dispatcher, and the server's returned track replaces the player's copy.
 */
package wtf.gde.messenger.ui

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.AuthException
import wtf.gde.messenger.o
import wtf.gde.messenger.s

/** Обложка уже загруженному треку: JPEG → `/api/mod/music/cover/<id>`,
 *  обновлённый трек передаётся в MusicPlayer. */
internal suspend fun pickTrackCover(vm: AppVm, onClose: () -> Unit, ctx: Context, uri: Uri, t: MTrack) {
    // A null result stops here, before any network call.
    val jpg = withContext(Dispatchers.Default) { cropJpeg(ctx, uri) }
    if (jpg == null) {
        vm.toast("Не удалось прочитать фото")
        return
    }
    try {
        val r = withContext(Dispatchers.IO) { uploadTrackCover(t, jpg) }
        val err = r.s("error")
        // The server reports failure through a non-blank "error" field rather than an exception.
        if (err.isNotBlank()) {
            vm.toast(err)
            return
        }
        // Without a "track" object the player is left as is, but success is still reported.
        r.o("track")?.let { MusicPlayer.apply(MTrack.from(it)) }
        vm.toast("Обложка обновлена")
        onClose()
    } catch (e: AuthException) {
        // An auth failure ends the session instead of showing a toast.
        vm.dropSession()
    } catch (e: Exception) {
        vm.toast(e.message ?: "Не получилось загрузить обложку")
    }
}
