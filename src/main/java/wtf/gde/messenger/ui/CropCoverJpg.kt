package wtf.gde.messenger.ui

import android.content.Context
import android.net.Uri

/**
 * Delegates unchanged to cropJpeg with the same context and uri.
 */
private suspend fun cropCoverJpg(ctx: Context, uri: Uri): ByteArray =
    cropJpeg(ctx, uri)
