/*
 * Immutable value of three strings, with data class equality and copy.
 */
package wtf.gde.messenger

data class KbBtn(val t: String, val d: String, val u: String)
