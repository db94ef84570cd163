/*
 * Keeps the app's settings in one private SharedPreferences file, and each property reads its key
 * on every get. There is no cached copy, so a value is read fresh from the shared store each time.
 * Every setter writes through apply, which updates memory at once and saves to disk in the
 * background, so the last set wins.
 */
package wtf.gde.messenger

import android.content.Context

/** Настройки приложения в SharedPreferences. */
class Prefs(context: Context) {
    /**
     * MODE_PRIVATE limits the file to this app, and all properties below share this one instance.
     */
    private val sp = context.getSharedPreferences("gde_messenger", Context.MODE_PRIVATE)

    /**
     * A null or blank value removes the key rather than storing it, so the getter then returns
     * null.
     */
    var token: String?
        get() = sp.getString("token", null)
        set(v) { val e = sp.edit(); if (v.isNullOrBlank()) e.remove("token") else e.putString("token", v); e.apply() }

    /**
     * Reads -1 until a value has been stored.
     */
    var lastNotify: Long
        get() = sp.getLong("last_notify", -1L)
        set(v) { sp.edit().putLong("last_notify", v).apply() }

    /**
     * Reads true until it is first set.
     */
    var notifyOn: Boolean
        get() = sp.getBoolean("notify_on", true)
        set(v) { sp.edit().putBoolean("notify_on", v).apply() }

    // учебный тур пройден
    var introDone: Boolean
        get() = sp.getBoolean("intro_done", false)
        set(v) { sp.edit().putBoolean("intro_done", v).apply() }

    // просмотренные подсказки; сохраняется копия набора
    var hints: Set<String>
        get() = sp.getStringSet("hints_seen", emptySet()) ?: emptySet()
        set(v) { sp.edit().putStringSet("hints_seen", java.util.HashSet(v)).apply() }

    // спрашивали ли про ограничение батареи
    var askedBattery: Boolean
        get() = sp.getBoolean("asked_battery", false)
        set(v) { sp.edit().putBoolean("asked_battery", v).apply() }

    // закреплённые диалоги
    var pins: Set<String>
        get() = sp.getStringSet("pins", emptySet()) ?: emptySet()
        set(v) { sp.edit().putStringSet("pins", java.util.HashSet(v)).apply() }

    // приглушённые диалоги
    var mutes: Set<String>
        get() = sp.getStringSet("mutes", emptySet()) ?: emptySet()
        set(v) { sp.edit().putStringSet("mutes", java.util.HashSet(v)).apply() }

    /**
     * Reads 0 until a value has been stored.
     */
    var seenG: Int
        get() = sp.getInt("seen_g", 0)
        set(v) { sp.edit().putInt("seen_g", v).apply() }
}
