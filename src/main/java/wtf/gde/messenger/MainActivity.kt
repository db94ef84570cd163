/*
 * Hosts the whole Compose UI around one AppVm, which a factory builds from the application and
 * viewModels keeps across configuration changes. onCreate prepares the SVG store and the music
 * player, gives the player this view model, then hands the UI its host info, bottom inset and
 * toast through composition locals. A notification's "url" extra can open a chat, both at launch
 * (onCreate) and while the activity lives (onNewIntent); openUrl maps it to a Conv and calls
 * vm.open. onResume and onPause keep Push.visible true only while the activity is in front.
 */
package wtf.gde.messenger

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.runtime.CompositionLocalProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import wtf.gde.messenger.ui.AppContent
import wtf.gde.messenger.ui.LocalToast
import wtf.gde.messenger.ui.Toast
import wtf.gde.messenger.ui.GdeTheme
import wtf.gde.messenger.ui.Host
import wtf.gde.messenger.ui.LocalHost
import wtf.gde.messenger.ui.LocalNavBottom
import wtf.gde.messenger.ui.MusicPlayer
import wtf.gde.messenger.ui.SvgStore

class MainActivity : ComponentActivity() {
    /**
     * The factory runs only when the ViewModelStore has no AppVm yet, so a recreated activity gets
     * the same instance and its loaded state.
     */
    private val vm: AppVm by viewModels { viewModelFactory { initializer { AppVm(application) } } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The secure flag goes on before any content is set, so no frame is drawn without it; it
        // blocks screenshots and recents previews.
        if (BuildConfig.SECURE_SCREEN) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        SvgStore.init(this)
        MusicPlayer.init(this)
        // The player keeps a reference to the view model; after recreation it is given the same
        // instance again.
        MusicPlayer.vm = vm
        // The UI reaches the version and the battery check and request through LocalHost, as
        // function references into this activity.
        val host = Host(BuildConfig.VERSION_NAME, ::batteryOk, ::askBattery)
        // The launch intent is handled before setContent; vm.open only changes view-model state,
        // which the first composition then reads.
        openUrl(intent)
        setContent {
            GdeTheme {
                CompositionLocalProvider(
                    LocalHost provides host,
                    LocalNavBottom provides WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
                    LocalToast provides { Toast(vm) },
                ) { AppContent(vm) }
            }
        }
    }

    /**
     * A notification tapped while this activity exists arrives here rather than in onCreate, so it
     * needs the same handling.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openUrl(intent)
    }

    override fun onResume() { super.onResume(); Push.visible = true }
    /**
     * Push.visible is cleared before super.onPause, so it is already false by the time the
     * activity leaves the front.
     */
    override fun onPause() { Push.visible = false; super.onPause() }

    /** A notification's link: its #general / #grp= / #dm= part (Conv.hash) names the chat to open. */
    private fun openUrl(i: Intent?) {
        // substringAfter('#', "") yields "" when there is no '#', and "" matches no branch; a null
        // intent or a missing extra returns. For example "…#dm=ab%20c" gives "dm=ab%20c", then
        // Conv('d', "ab c").
        val h = i?.getStringExtra("url")?.substringAfter('#', "") ?: return
        when {
            h == "general" -> vm.open(Conv('g'))
            h.startsWith("grp=") -> vm.open(Conv('p', Uri.decode(h.removePrefix("grp="))))
            h.startsWith("dm=") -> vm.open(Conv('d', Uri.decode(h.removePrefix("dm="))))
        }
    }

    /**
     * True when the system exempts this package from battery optimizations.
     */
    private fun batteryOk() = getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)

    private fun askBattery() {
        // The flag is saved before the settings screen launches, so it stays set even if
        // startActivity throws; runCatching drops that failure.
        vm.prefs.askedBattery = true
        runCatching {
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
        }
    }
}
