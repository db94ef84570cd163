/*
 * Holds a key and value with an optional chip text and click handler.
 */
package wtf.gde.messenger.ui

internal class GvR(val k: String, val v: String, val chip: String? = null, val onClick: (() -> Unit)? = null)
