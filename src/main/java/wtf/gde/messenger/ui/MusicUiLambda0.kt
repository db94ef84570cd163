/*
 * Keeps the six arguments of one MusicUi call so the runtime can rerun it; invoke forwards them
 * unchanged, with the new composer and changed flags, to musicUiRecompose.
 */
package wtf.gde.messenger.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Restarts a MusicUi composable with the arguments it was first called with.
class MusicUiLambda0(
    val title: String,
    val size: Float,
    val key: Long,
    val modifier: Modifier,
    val first: Int,
    val second: Int,
) : Function2<Composer, Int, Unit> {
    override operator fun invoke(composer: Composer, changed: Int) {
        musicUiRecompose(title, size, key, modifier, first, second, composer, changed)
    }
}
