package wtf.gde.messenger.ui

import androidx.compose.runtime.mutableStateListOf
import wtf.gde.messenger.Msg

// Голосовое с pl=false считается непрослушанным, пока его id нет в локальном списке.
internal object Played {
    val local = mutableStateListOf<Int>()                 // id локально прослушанных — считаются прослушанными независимо от pl
    /**
     * Does nothing until assigned.
     */
    var mark: (Msg) -> Unit = {}

    /**
     * A message without a pl field never counts as unplayed.
     */
    fun unplayed(m: Msg) = m.raw.has("pl") && !m.raw.optBoolean("pl") && m.id !in local

}
