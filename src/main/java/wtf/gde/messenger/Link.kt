/*
 * Immutable value holding a URL with its title, site and description.
 */
package wtf.gde.messenger

data class Link(val url: String, val title: String, val site: String, val desc: String)
