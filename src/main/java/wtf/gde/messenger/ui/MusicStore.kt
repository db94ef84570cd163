/*
 * Holds the music home page state as Compose-observable fields, and `load` fills them all in one
 * pass from the /api/mod/music/home response. Each call rebuilds the track, artist and album lists
 * in full, and the user fields come from the nested "me" object. Together, `loaded` and `failed`
 * decide whether an error should appear.
 */
package wtf.gde.messenger.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.b
import wtf.gde.messenger.i
import wtf.gde.messenger.o
import wtf.gde.messenger.list
import wtf.gde.messenger.s

/** Данные главной страницы музыки. */
internal class MusicStore {
    var wave by mutableStateOf<List<MTrack>>(emptyList())
    var chart by mutableStateOf<List<MTrack>>(emptyList())
    var fresh by mutableStateOf<List<MTrack>>(emptyList())
    var artists by mutableStateOf<List<MGroup>>(emptyList())
    var albums by mutableStateOf<List<MAlbum>>(emptyList())
    var liked by mutableIntStateOf(0)
    var isArtist by mutableStateOf(false)
    var stageName by mutableStateOf("")
    var left by mutableIntStateOf(0)
    var lim by mutableIntStateOf(0)
    var banned by mutableStateOf(false)
    var loaded by mutableStateOf(false) // false — данные ещё ни разу не загружены
    var failed by mutableStateOf(false)

    // Ошибка показывается только если раньше ничего не загрузилось
    suspend fun load(vm: AppVm) {
        val d = mapi(vm, "/api/mod/music/home", null) {} ?: run {
            // If an earlier load succeeded, `loaded` is still true, so `failed` stays false and
            // the old data stays on screen; only a failure before any success sets `failed`.
            failed = !loaded
            return
        }
        failed = false
        wave = d.list("wave").map { MTrack.from(it) }
        chart = d.list("chart").map { MTrack.from(it) }
        fresh = d.list("fresh").map { MTrack.from(it) }
        artists = d.list("artists").map { MGroup.from(it) }
        albums = d.list("albums").map { MAlbum.from(it) }
        liked = d.i("liked")
        // When "me" is missing, each user field is reset to false, empty or 0 rather than keeping
        // its old value.
        val me = d.o("me")
        isArtist = me?.b("artist") ?: false
        stageName = me?.s("name") ?: ""
        left = me?.i("left") ?: 0
        lim = me?.i("lim") ?: 0
        banned = me?.b("ban") ?: false
        loaded = true
    }
}
