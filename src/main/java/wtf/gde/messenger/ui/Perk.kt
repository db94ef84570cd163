/*
 * Immutable holder of an icon, a title and a description text.
 */
package wtf.gde.messenger.ui

class Perk(val icon: String, val title: String, val text: String)
