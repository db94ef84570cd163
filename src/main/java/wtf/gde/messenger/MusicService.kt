/*
 * Keeps a foreground media notification in step with MusicPlayer. Callers use sync, which starts
 * the service when a track is loaded and stops it otherwise. Each onStartCommand first applies the
 * tapped button (prev, play/pause, next) to the player, then rebuilds the notification from the
 * player's current state and calls startForeground again. The buttons are PendingIntents back to
 * this service carrying the action strings from the companion, so one start path both handles a
 * tap and refreshes the display. With no current track the service stops itself.
 */
package wtf.gde.messenger

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import wtf.gde.messenger.ui.MusicPlayer

/** Media playback in the foreground: the playing track's notification with prev / play-pause / next, and its actions. */
class MusicService : Service() {
    /**
     * Started only, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or any other action skips straight to refreshing the notification.
        when (intent?.action) {
            ACT_PREV -> MusicPlayer.prev()
            ACT_TOGGLE -> MusicPlayer.toggle()
            ACT_NEXT -> MusicPlayer.next(true)
        }
        // No track: the service ends and asks not to be restarted.
        val t = MusicPlayer.current ?: run { stopSelf(); return START_NOT_STICKY }
        // A channel is created on each start; the system keeps an existing channel with the same
        // id.
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(CH_MUSIC, "Музыка", NotificationManager.IMPORTANCE_LOW))
        // Each action string is both the intent's action and, through hashCode, its request code,
        // so the three buttons stay separate PendingIntents; FLAG_IMMUTABLE is required from API
        // 31.
        fun act(icon: Int, title: String, a: String) = NotificationCompat.Action(icon, title,
            PendingIntent.getService(this, a.hashCode(), Intent(this, MusicService::class.java).setAction(a), PendingIntent.FLAG_IMMUTABLE))
        // Ongoing only while playing; the middle button shows pause while playing and play
        // otherwise, both sending ACT_TOGGLE.
        val n = NotificationCompat.Builder(this, CH_MUSIC)
            .setSmallIcon(R.drawable.ic_stat).setContentTitle(t.title).setContentText(t.artist).setLargeIcon(MusicPlayer.art)
            .setOngoing(MusicPlayer.isPlaying).setSilent(true).setShowWhen(false)
            .setContentIntent(NotifyService.openIntent(this, "", 2))
            .addAction(act(R.drawable.ic_mp_prev, "Назад", ACT_PREV))
            .addAction(if (MusicPlayer.isPlaying) act(R.drawable.ic_mp_pause, "Пауза", ACT_TOGGLE) else act(R.drawable.ic_mp_play, "Играть", ACT_TOGGLE))
            .addAction(act(R.drawable.ic_mp_next, "Дальше", ACT_NEXT))
            .build()
        // The overload taking a foreground service type exists from API 29; on older systems the
        // plain one is used.
        if (Build.VERSION.SDK_INT >= 29) startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK) else startForeground(ID, n)
        return START_NOT_STICKY
    }

    companion object {
        const val CH_MUSIC = "music"
        /**
         * One notification id, so each startForeground replaces the previous notification.
         */
        const val ID = 2
        /**
         * These three strings are matched in onStartCommand.
         */
        const val ACT_PREV = "wtf.gde.messenger.music.PREV"
        const val ACT_TOGGLE = "wtf.gde.messenger.music.TOGGLE"
        const val ACT_NEXT = "wtf.gde.messenger.music.NEXT"

        /** The notification follows the player: shown for the current track, gone when nothing is loaded. */
        fun sync(ctx: Context) {
            // Nothing loaded means no notification, so the service is stopped.
            if (MusicPlayer.current == null) { stop(ctx); return }
            // startForegroundService can throw, for example when a foreground start is not allowed
            // from the background; the error is dropped, so the caller continues without a
            // notification.
            try { ctx.startForegroundService(Intent(ctx, MusicService::class.java)) } catch (_: Exception) {}
        }

        /**
         * Ends the service whether or not it is running.
         */
        fun stop(ctx: Context) { ctx.stopService(Intent(ctx, MusicService::class.java)) }
    }
}
