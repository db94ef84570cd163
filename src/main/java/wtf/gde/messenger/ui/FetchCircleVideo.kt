/*
 * Delegates to MediaFiles.fetch with the application context, this id's video path and a circ_
 * name.
 */
package wtf.gde.messenger.ui

import android.content.Context
import java.io.File

internal fun fetchCircleVideo(ctx: Context, id: String): File =
    MediaFiles.fetch(ctx.applicationContext, "/api/mod/video/$id", "circ_$id")
