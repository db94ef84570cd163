package wtf.gde.messenger.ui

import org.json.JSONObject
import wtf.gde.messenger.Net

/** Загружает аудио на `path`; тип содержимого — по формату файла. */
internal suspend fun uploadAudio(path: String, audio: PickedAudio): JSONObject =
    Net.upload(
        path,
        audio.bytes,
        if (audio.m4a) "audio/mp4" else "audio/mpeg",
    )
