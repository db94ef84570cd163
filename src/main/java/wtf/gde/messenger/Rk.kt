/*
 * Value class grouping string rows with the once and rm flags and ph.
 */
package wtf.gde.messenger

data class Rk(
    val rows: List<List<String>>,
    val once: Boolean,
    val rm: Boolean,
    val ph: String
)
