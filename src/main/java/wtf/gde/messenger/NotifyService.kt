/*
 * Keeps a foreground service that long-polls the server for notify items and posts them as system
 * notifications. onCreate makes the channels, onStartCommand checks the stored token and the
 * notify switch, goes foreground and starts at most one polling coroutine, and loop runs until the
 * scope is cancelled or it stops the service. Prefs holds the shared state: the token, the switch
 * and the lastNotify cursor that loop reads and moves forward each round. show maps each item's
 * kind to a channel and picks a notification id, which openIntent also uses as the request code.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class NotifyService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope; onDestroy cancels it, and
     * that ends the loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Checked on every start so that repeated start commands do not launch a second polling loop.
     */
    private var job: Job? = null

    override fun onCreate() {
        super.onCreate(); createChannels(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = Prefs(this)
        val token = prefs.token
        // With no token or with notifications off, the service stops before going foreground and
        // asks not to be restarted.
        if (token.isNullOrBlank() || !prefs.notifyOn) {
            stopSelf(); return START_NOT_STICKY
        }
        startFg()
        // The check is true for both a null job and a finished one.
        if (job?.isActive != true) job = scope.launch { loop(prefs) }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onTaskRemoved(rootIntent: Intent?) {
	Push.start(this)
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        scope.cancel(); super.onDestroy()
    }

    private fun startFg() {
        val n = NotificationCompat.Builder(this, CH_SERVICE)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("Noyr на связи")
            .setContentText("Жду новые сообщения")
            .setOngoing(true).setSilent(true).setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory("service")
            .setContentIntent(openIntent(this, "", 0))
            .build()
        // On API 34 and up the special-use foreground type is passed explicitly.
        if (Build.VERSION.SDK_INT >= 34) startForeground(ID_SERVICE, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE) else startForeground(
            ID_SERVICE, n
        )
    }

    private suspend fun loop(prefs: Prefs) {
        // Doubles after each failed round up to 60 s (3, 6, 12, 24, 48, 60 s) and goes back to 3 s
        // after any successful round.
        var backoff = 3000L
        while (scope.isActive) {
            val token = prefs.token
            // Checked again every round, so logging out or switching notifications off stops the
            // loop at the next pass.
            if (token.isNullOrBlank() || !prefs.notifyOn) {
                stopSelf(); return
            }
            Net.token = token
            try {
                val after = prefs.lastNotify
                // A negative cursor means there has been no sync yet: the request carries no after
                // and no wait, so it returns at once.
                val path = if (after < 0) "/api/mod/notify" else "/api/mod/notify?after=$after&wait=25"
                val d = Net.longPoll(path)
                // A first sync with no "last" starts the cursor at 0, so the next round waits.
                val last = d.optLong("last", maxOf(after, 0L))
                // On a reset or a first sync the cursor jumps to last and no items are shown, so
                // an old backlog never pops up.
                if (d.optBoolean("reset")) prefs.lastNotify = last
                else if (after < 0) prefs.lastNotify = last
                else {
                    d.optJSONArray("items")?.let { arr ->
                        for (j in 0 until arr.length()) {
                            val o = arr.getJSONObject(j)
                            show(o.optLong("id"), o.optString("title"), o.optString("text"), o.optString("kind"), o.optString("url"))
                        }
                    }
                    // The cursor only moves forward; if last is equal to or below after, it stays
                    // as it was.
                    if (last > after) prefs.lastNotify = last
                }
                backoff = 3000L
            } catch (e: AuthException) {
                stopSelf(); return
            } catch (e: Exception) {
                delay(backoff); backoff = (backoff * 2).coerceAtMost(60_000L)
            }
        }
    }

    private fun show(id: Long, title: String, text: String, kind: String, url: String) {
        // Items of any other kind return here and get no notification.
        val ch = when (kind) {
            "dm", "chat", "grp" -> CH_CHAT
            "gift" -> CH_GIFT
            "notice" -> CH_INFO
            else -> return
        }
        if (Push.visible) return
        // Только https-ссылки, иначе открываем главную страницу чата.
        val target = if (url.startsWith("https://")) url else "https://chat.app.example/"
        // Chat ids come from the target URL, so items with the same target replace each other
        // (2000–3499). Other ids come from the item id, for example id 12345 gives 4000 + 2345 =
        // 6345.
        val notifId = if (ch == CH_CHAT)
            2000 + ((target.hashCode() and 0x7fffffff) % 1500)
        else 4000 + ((id % 5000).toInt())
        val n = NotificationCompat.Builder(this, ch)
            .setSmallIcon(R.drawable.ic_stat)
            .setColor(0xFF63DCFF.toInt())
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setCategory(if (ch == CH_CHAT) NotificationCompat.CATEGORY_MESSAGE else NotificationCompat.CATEGORY_EVENT)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openIntent(this, target, notifId))
            .build()
        try {
            getSystemService(NotificationManager::class.java).notify(notifId, n)
        } catch (_: SecurityException) { /* нет разрешения POST_NOTIFICATIONS */ }
    }

    companion object {
        const val CH_SERVICE = "svc"
        const val CH_CHAT = "chat"
        const val CH_GIFT = "gift"
        const val CH_INFO = "info"
        const val ID_SERVICE = 1

        /**
         * Notifications with the same request code share one PendingIntent, and
         * FLAG_UPDATE_CURRENT overwrites its url extra; the service notification uses "" and 0.
         */
        fun openIntent(ctx: Context, url: String, req: Int): PendingIntent {
            val i = Intent(ctx, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("url", url)
            return PendingIntent.getActivity(ctx, req, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }

        /**
         * Runs on every onCreate; creating a channel id that already exists does not reset the
         * importance the user chose.
         */
        fun createChannels(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(
                NotificationChannel(CH_SERVICE, "Связь с сервером", NotificationManager.IMPORTANCE_MIN).apply {
                    description = "Тихое уведомление, пока приложение ждёт сообщения"
                    setShowBadge(false)
                }
            )
            nm.createNotificationChannel(
                NotificationChannel(CH_CHAT, "Сообщения", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Личные сообщения, группы и общий чат"
                }
            )
            nm.createNotificationChannel(
                NotificationChannel(CH_GIFT, "Подарки", NotificationManager.IMPORTANCE_DEFAULT).apply {
                    description = "Новые подарки и лимитки в магазине"
                }
            )
            nm.createNotificationChannel(
                NotificationChannel(CH_INFO, "Объявления", NotificationManager.IMPORTANCE_DEFAULT).apply {
                    description = "Объявления команды"
                }
            )
        }
    }
}
