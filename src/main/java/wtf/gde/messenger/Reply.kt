/*
 * Immutable value holding a reply's Int id plus by and text strings.
 */
package wtf.gde.messenger

data class Reply(val id: Int, val by: String, val text: String)
