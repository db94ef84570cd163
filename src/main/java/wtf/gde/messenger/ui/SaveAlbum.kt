/*
 * Posts the album body to the music endpoint with the busy flag raised; on a non-null reply it
 * notifies listeners, shows a toast and passes on the album id.
 */
package wtf.gde.messenger.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.o
import wtf.gde.messenger.s

internal suspend fun saveAlbum(vm: AppVm, body: JSONObject, album: MAlbum?, onDone: (String) -> Unit, busy: MutableState<Boolean>) {
    busy.value = true
    val d = mapi(vm, "/api/mod/music/album", body)
    busy.value = false
    if (d != null) {
        MusicBus.changed()
        vm.toast(if (album != null) "Альбом сохранён" else "Альбом собран")
        // Passes an empty string when the id lookup yields null.
        onDone(o(d, "album")?.let { s(it, "id") } ?: "")
    }
}
