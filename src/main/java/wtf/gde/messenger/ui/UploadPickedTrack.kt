/*
 * Uploads a picked audio track, then its cover if one was picked, and reports the outcome through
 * toasts and the passed Compose states. Network calls run on the IO dispatcher. The finally block
 * clears the busy flag and the step text on every exit, including early returns and errors.
 */
package wtf.gde.messenger.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import wtf.gde.messenger.ApiException
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.AuthException
import wtf.gde.messenger.o
import wtf.gde.messenger.s

internal suspend fun uploadPickedTrack(
    a: PickedAudio,
    vm: AppVm,
    onClose: () -> Unit,
    titleState: MutableState<String>,
    artistState: MutableState<String>,
    coverState: MutableState<ByteArray?>,
    stepState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    try {
        // Title and artist are trimmed and passed through enc, while the duration goes in
        // unchanged.
        val path = "/api/mod/music/up?title=" +
            enc(titleState.value.trim()) + "&artist=" +
            enc(artistState.value.trim()) + "&dur=" + a.dur
        val r = withContext(Dispatchers.IO) { uploadAudio(path, a) }
        val err = r.s("error")
        // A non-blank error field ends the flow here, skipping the cover step and onClose.
        if (err.isNotBlank()) {
            vm.toast(err)
            return
        }
        val c = coverState.value
        val tj = r.o("track")
        // The cover goes up only when one was picked and the response includes a track object.
        if (c != null && tj != null) {
            stepState.value = "Обложка…"
            // A failed cover upload does not fail the track upload.
            val cr = try {
                withContext(Dispatchers.IO) { uploadCoverJson(tj, c) }
            } catch (e: Exception) {
                null
            }
            val cerr = cr?.s("error") ?: ""
            if (cerr.isNotEmpty()) {
                vm.toast("Трек загружен, но обложка не прошла: $cerr")
            }
        }
        vm.toast("Трек опубликован")
        MusicBus.changed()
        onClose()
    } catch (e: AuthException) {
        vm.dropSession()
    } catch (e: ApiException) {
        vm.toast(e.message ?: "Не получилось загрузить")
    } catch (e: Exception) {
        vm.toast(e.message ?: "Не получилось загрузить")
    } finally {
        busyState.value = false
        stepState.value = ""
    }
}
