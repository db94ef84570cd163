/*
 * Reads a picked audio file on the IO dispatcher and stores it. It then fills the title and artist
 * fields only where they are still empty, using the file's tags first and its file name otherwise.
 */
package wtf.gde.messenger.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import wtf.gde.messenger.AppVm

internal suspend fun applyPickedFile(
    ctx: Context, uri: Uri, vm: AppVm,
    audio: MutableState<PickedAudio?>, titleState: MutableState<String>, artistState: MutableState<String>,
) {
    // Returns early on a null read, so none of the three states change.
    val a = withContext(Dispatchers.IO) { readPickedAudio(ctx, uri, vm) } ?: return
    audio.value = a
    if (titleState.value.isEmpty()) {
        if (a.title.isNotBlank()) titleState.value = a.title.take(80)
        else {
            // No title tag: use the file name, split as "Artist - Title" when it has a dash separator
            var base = a.name.substringBeforeLast('.').replace('_', ' ')
            val sep = Regex("""\s[-–—]\s""").find(base)
            if (sep != null) {
                if (artistState.value.isEmpty()) artistState.value = base.substring(0, sep.range.first).trim().take(80)
                // For example, "My_Band - My_Song.mp3" becomes artist "My Band" and title "My
                // Song". A hyphen without surrounding spaces does not split the name.
                base = base.substring(sep.range.last + 1).trim()
            }
            titleState.value = base.take(80)
        }
    }
    // This runs last, so an artist taken from the file name is kept over the artist tag.
    if (artistState.value.isEmpty() && a.artist.isNotBlank()) artistState.value = a.artist.take(80)
}
