/*
 * Starts and stops NotifyService through the application context, and runCatching swallows any
 * exception from either service call.
 */
package wtf.gde.messenger

import android.content.Context
import android.content.Intent

object Push {
    @Volatile var visible = false
    fun start(ctx: Context) {
        // Starting does nothing while the notifyOn preference is off.
        if (!Prefs(ctx).notifyOn) return
        val app = ctx.applicationContext
        val i = Intent(app, NotifyService::class.java)
        runCatching { app.startForegroundService(i) }
    }
    fun stop(ctx: Context) {
        val app = ctx.applicationContext
        runCatching {
            app.stopService(Intent(app, NotifyService::class.java))
        }
    }
}
