/*
 * Sets vm.hideTabs back to false when the owning DisposableEffect is disposed.
 */
package wtf.gde.messenger.ui

import androidx.compose.runtime.DisposableEffectResult
import wtf.gde.messenger.AppVm

class HideTabsReset(private val vm: AppVm) : DisposableEffectResult {
    override fun dispose() {
        vm.hideTabs = false
    }
}
