/*
 * Pairs a picked Uri and its name with observable st and msg values for one row.
 */
package wtf.gde.messenger.ui

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class BulkRow(val uri: Uri, val name: String) {
    var st by mutableStateOf(0)
    var msg by mutableStateOf("")
}
