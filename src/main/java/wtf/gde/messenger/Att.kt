/*
 * Holds one attachment's id, size, duration and two short fields as an immutable value.
 */
package wtf.gde.messenger

data class Att(
    val id: String,
    val t: String,
    val w: Int,
    val h: Int,
    val th: Boolean,
    val dur: Int,
)
