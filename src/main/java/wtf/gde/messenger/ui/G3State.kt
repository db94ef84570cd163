/*
 * Plain mutable holder of a ready flag, initially false, and a js string.
 */
package wtf.gde.messenger.ui

class G3State {

    var ready = false

    var js = ""
}
