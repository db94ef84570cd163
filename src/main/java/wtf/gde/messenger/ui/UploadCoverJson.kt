package wtf.gde.messenger.ui

import org.json.JSONObject
import wtf.gde.messenger.Net
import wtf.gde.messenger.s

/** Шлёт JPEG обложки трека, описанного JSON-объектом, на `/api/mod/music/cover/<id>`. */
internal suspend fun uploadCoverJson(tj: org.json.JSONObject, c: ByteArray): JSONObject =
    Net.upload("/api/mod/music/cover/${tj.s("id")}", c)
