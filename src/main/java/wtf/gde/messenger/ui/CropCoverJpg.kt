/*
 * Returns JPEG bytes for an image URI by delegating to cropJpeg.
 */
package wtf.gde.messenger.ui

import android.content.Context
import android.net.Uri

internal suspend fun readJpg(ctx: Context, uri: Uri): ByteArray? =
    cropJpeg(ctx, uri)
