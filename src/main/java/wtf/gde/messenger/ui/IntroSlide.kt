/*
 * Holds the icon string, title and body text of one slide.
 */
package wtf.gde.messenger.ui

internal class IntroSlide(val icon: String, val title: String, val text: String)
