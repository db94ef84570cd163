/*
 * Decodes the picked image through loadOriented with the argument 2000.
 */
package wtf.gde.messenger.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

internal fun loadAvatarBitmap(context: Context, uri: Uri): Bitmap? {
    return loadOriented(context, uri, 2000)
}
