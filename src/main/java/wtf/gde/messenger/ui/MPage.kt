/*
 * Closed set of page values: four singletons and two carrying a string.
 */
package wtf.gde.messenger.ui

sealed class MPage {
    object Home : MPage()
    object Search : MPage()
    object Liked : MPage()
    object Mine : MPage()
    class Artist(val key: String) : MPage()
    class Album(val id: String) : MPage()
}
