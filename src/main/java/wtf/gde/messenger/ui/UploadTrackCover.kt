package wtf.gde.messenger.ui

import org.json.JSONObject
import wtf.gde.messenger.Net

/** Шлёт JPEG обложки существующего трека на `/api/mod/music/cover/<id>`. */
internal suspend fun uploadTrackCover(t: MTrack, jpg: ByteArray): JSONObject =
    Net.upload("/api/mod/music/cover/${t.id}", jpg)
