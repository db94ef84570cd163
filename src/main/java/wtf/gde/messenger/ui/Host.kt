/*
 * Passes the version and battery callbacks to composables; the default reports battery ok.
 */
package wtf.gde.messenger.ui

import androidx.compose.runtime.compositionLocalOf

class Host(val version: String, val batteryOk: () -> Boolean, val askBattery: () -> Unit)

val LocalHost = compositionLocalOf { Host("", { true }, {}) }
