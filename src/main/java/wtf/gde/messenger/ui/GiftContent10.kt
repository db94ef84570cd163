package wtf.gde.messenger.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds the arguments so giftContent10 can be called again later with the same values.
 */
class GiftContent10(private val id: String, private val name: String, private val url: String, private val label: String, private val size: Float, private val modifier: Modifier, private val changed: Int, private val defaultMask: Int) : Function2<Composer?, Int?, Unit> {
    override fun invoke(p1: Composer?, p2: Int?) { giftContent10(id, name, url, label, size, modifier, changed, defaultMask, p1, p2 ?: 0) }
}
