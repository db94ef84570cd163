/*
 * Keeps one shared five-band equalizer state and maps it onto whatever band layout the platform
 * Equalizer reports for an audio session. init loads on, preset and gains from SharedPreferences
 * once; pick, setGain, toggle and reset change the Compose state, then push it to the effect
 * through apply and persist it through save. attach creates the Equalizer for a session and detach
 * releases it. apply does nothing until an effect exists, so changes made before attach take
 * effect at the next attach.
 */
package wtf.gde.messenger.ui

import android.content.Context
import android.content.SharedPreferences
import android.media.audiofx.Equalizer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.ln

/** Эквалайзер проигрывателя: аудио-эффект ([Equalizer]), привязанный к audio-сессии.
 *  5 полос (60/230/910 Гц, 3,6 и 14 кГц), значения интерполируются на полосы эффекта.
 *  Настройки (вкл, пресет, значения полос) персистятся в SharedPreferences. */
object MEq {

    val FREQ = intArrayOf(60, 230, 910, 3600, 14000)   // центры полос, Гц
    val LABELS = listOf("60", "230", "910", "3,6к", "14к")

    /**
     * Gains in dB, one per FREQ entry; pick reads indices 0 to 4, so each g needs at least five
     * items.
     */
    class Preset(val id: String, val name: String, val g: List<Float>)
    val PRESETS = listOf(
        Preset("flat", "Плоский", listOf(0f, 0f, 0f, 0f, 0f)),
        Preset("bass", "Бас", listOf(7f, 5f, 1f, 0f, 0f)),
        Preset("treb", "Высокие", listOf(0f, 0f, 0f, 4f, 7f)),
        Preset("voc", "Вокал", listOf(-2f, -1f, 3f, 4f, 1f)),
        Preset("rock", "Рок", listOf(5f, 3f, -2f, 3f, 5f)),
        Preset("pop", "Поп", listOf(-1f, 2f, 4f, 2f, -1f)),
        Preset("jazz", "Джаз", listOf(3f, 2f, -1f, 2f, 4f)),
        Preset("elec", "Электроника", listOf(5f, 3f, 0f, 3f, 4f)),
        Preset("hip", "Хип-хоп", listOf(6f, 5f, 0f, 1f, 2f)),
        Preset("cls", "Классика", listOf(3f, 2f, -1f, 2f, 3f)),
        Preset("ac", "Акустика", listOf(3f, 3f, 1f, 2f, 2f)),
        Preset("nt", "Ночь", listOf(-4f, -1f, 1f, 0f, -3f)),
    )

    var on by mutableStateOf(true)
    var preset by mutableStateOf("flat")
    val gains = mutableStateListOf(0f, 0f, 0f, 0f, 0f)   // дБ, по полосам

    /**
     * False for the flat preset even when on is true; apply enables the effect under the same
     * condition.
     */
    val active: Boolean get() = on && gains.any { it != 0f }

    private var eq: Equalizer? = null
    private var prefs: SharedPreferences? = null

    fun init(c: Context) {
        // Only the first call loads stored values; later calls keep the in-memory state.
        if (prefs != null) return
        val p = c.applicationContext.getSharedPreferences("gde_messenger", Context.MODE_PRIVATE)
        prefs = p
        on = p.getBoolean("eq_on", true)
        preset = p.getString("eq_p", "flat") ?: "flat"
        // Stored as comma-joined floats. Unparsable pieces are dropped, so "1,x,2,0,0" yields four
        // values, fails the size check and leaves the gains unchanged.
        val g = p.getString("eq_g", null)?.split(",")?.mapNotNull { it.toFloatOrNull() }
        if (g != null && g.size == 5) for (i in 0 until 5) gains[i] = g[i].coerceIn(-12f, 12f)
    }

    /**
     * Does nothing before init, because prefs is still null.
     */
    private fun save() {
        prefs?.edit()?.putBoolean("eq_on", on)?.putString("eq_p", preset)
            ?.putString("eq_g", gains.joinToString(","))?.apply()
    }

    fun pick(p: Preset) { preset = p.id; for (i in 0 until 5) gains[i] = p.g[i]; on = true; apply(); save() }
    /**
     * Any manual edit sets preset to "custom", which matches no PRESETS id; i outside 0..4 throws.
     */
    fun setGain(i: Int, v: Float) { gains[i] = v.coerceIn(-12f, 12f); preset = "custom"; on = true; apply(); save() }
    fun toggle() { on = !on; apply(); save() }
    fun reset() = pick(PRESETS[0])

    /** Цеплять эффект к audio-сессии; session <= 0 → только отцепить. */
    fun attach(session: Int) {
        // Any previous effect is released before a new one is created, even when the session is
        // invalid.
        detach()
        if (session <= 0) return
        try {
            // If creation throws, for example because the session is unusable, eq stays null and
            // apply skips silently.
            eq = Equalizer(0, session)
            apply()
        } catch (_: Throwable) { eq = null }
    }

    fun detach() {
        // The field is cleared before release, so a throwing release cannot leave a released
        // effect referenced.
        val e = eq; eq = null
        if (e != null) try { e.release() } catch (_: Throwable) {}
    }

    /** Логарифмическая интерполяция заданных gain'ов на частоте эффекта. */
    private fun interp(f: Double, g: List<Float>): Double {
        // Frequencies below 60 Hz or above 14 kHz take the nearest end gain; nothing is
        // extrapolated.
        if (f <= FREQ[0]) return g[0].toDouble()
        if (f >= FREQ[4]) return g[4].toDouble()
        for (i in 0 until 4) {
            if (f <= FREQ[i + 1]) {
                // t is the position in log-frequency between neighbours. At 1810 Hz, t =
                // ln(1810/910)/ln(3600/910) ≈ 0.688/1.375 ≈ 0.5, so the "voc" gains 3 and 4 give
                // 3.5 dB.
                val t = (ln(f) - ln(FREQ[i].toDouble())) / (ln(FREQ[i + 1].toDouble()) - ln(FREQ[i].toDouble()))
                return g[i] + (g[i + 1] - g[i]) * t
            }
        }
        // Reached only when f fails every comparison, as NaN does, which gives 0 dB.
        return 0.0
    }

    private fun apply() {
        val e = eq ?: return
        try {
            // When off, zeros are written so the bands are reset flat.
            val g = if (on) gains.toList() else List(5) { 0f }
            val range = e.bandLevelRange   // [min, max] в миллибелах
            val lo = range[0].toInt(); val hi = range[1].toInt()
            val n = e.numberOfBands.toInt()
            for (b in 0 until n) {
                // getCenterFreq reports milliHertz.
                val hz = e.getCenterFreq(b.toShort()) / 1000.0   // мГц → Гц
                // dB times 100 gives millibels, so 3.5 dB becomes 350; toInt truncates, then the
                // value is clamped to the device range.
                val mb = (interp(hz, g) * 100).toInt().coerceIn(lo, hi)
                e.setBandLevel(b.toShort(), mb.toShort())
            }
            // The effect stays disabled when every gain is zero. An exception partway through the
            // loop leaves only some bands set.
            e.enabled = on && g.any { it != 0f }
        } catch (_: Throwable) {}
    }
}
