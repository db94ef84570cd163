/*
 * Immutable value holder of two strings and two ints, with data-class equality and copy.
 */
package wtf.gde.messenger

data class Ent(
    val t: String,
    val o: Int,
    val l: Int,
    val u: String
)
