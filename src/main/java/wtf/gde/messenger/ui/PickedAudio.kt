package wtf.gde.messenger.ui

/** Выбранное аудио: байты файла, имя, признак M4A, длительность и метаданные. */
internal class PickedAudio(val bytes: ByteArray, val name: String, val m4a: Boolean, val dur: Int,
    val title: String, val artist: String)
