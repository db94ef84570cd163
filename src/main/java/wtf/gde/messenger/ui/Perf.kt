package wtf.gde.messenger.ui

import android.app.ActivityManager
import android.content.Context
import android.os.Build

/**
 * Оценка «слабый ли телефон» по параметрам устройства.
 */
internal object Perf {
    /** Слабое устройство: анимации и прочая дорогая красота выключены. */
    @Volatile var low = false

    fun init(ctx: Context) {
        // Any exception leaves low unchanged, so the device then counts as not weak.
        try {
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE)
                as ActivityManager
            val mi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
            // Bytes to GiB: 4 294 967 296 bytes gives 4.0.
            val gb = mi.totalMem / 1_073_741_824.0
            // Слабым считается: флаг low-RAM, ОЗУ < 5.5 ГБ, Android ниже 10 или не больше 6 ядер
            low = am.isLowRamDevice ||
                gb < 5.5 ||
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                Runtime.getRuntime().availableProcessors() <= 6
        } catch (_: Throwable) {
        }
    }
}
