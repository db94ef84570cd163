package wtf.gde.messenger.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Clears the pending kill-all confirmation after 3.5 s — see [clearKillAfterDelay]. */
internal suspend fun clearKillAllAfterDelay(askKill: MutableState<String>) {
    delay(3500)
    // A per-session confirmation asked for meanwhile stays; only "all" is cleared.
    if (askKill.value == "all") askKill.value = ""
}
