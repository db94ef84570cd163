/*
 * Immutable value pairing an Int n with a Boolean me flag.
 */
package wtf.gde.messenger

data class Rx(val n: Int, val me: Boolean)
