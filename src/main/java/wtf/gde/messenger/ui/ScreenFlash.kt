/*
 * Sets the window to full brightness while flashing, otherwise to -1, the system default; a null
 * window is skipped.
 */
package wtf.gde.messenger.ui

import android.view.Window

internal fun applyScreenFlash(dw: Window?, screenFlash: Boolean) {
    val w = dw ?: return
    val lp = w.attributes
    lp.screenBrightness = if (screenFlash) 1.0f else -1.0f
    w.attributes = lp
}
