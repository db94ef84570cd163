package wtf.gde.messenger.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Clears the pending kill confirmation for [sess] after 3.5 s, unless a
 *  different one has been asked for in the meantime. */
internal suspend fun clearKillAfterDelay(sess: Sess, askKill: MutableState<String>) {
    delay(3500)
    // Clear only if this session is still pending, so a newer confirmation stays.
    if (askKill.value == sess.id) askKill.value = ""
}
