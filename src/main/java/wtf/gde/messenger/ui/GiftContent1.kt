package wtf.gde.messenger.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class GiftContent1(private val title: String, private val width: Float, private val subtitle: String, private val modifier: Modifier, private val changed: Int, private val defaultMask: Int) : Function2<Composer?, Int?, Unit> {
    /**
     * A null second argument is passed on as 0.
     */
    override fun invoke(p1: Composer?, p2: Int?) { giftContent1(title, width, subtitle, modifier, changed, defaultMask, p1, p2 ?: 0) }
}
