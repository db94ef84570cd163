/*
 * Restarts push delivery after the device finishes booting or the app is replaced, but only when a
 * saved token exists and notifications are switched on.
 */
package wtf.gde.messenger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (action != Intent.ACTION_BOOT_COMPLETED && action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        val s = Prefs(context)
        if (!s.token.isNullOrBlank() && s.notifyOn) Push.start(context)
    }
}
