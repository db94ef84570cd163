/*
 * Reloads threads, discarding any Exception so a failed reload never reaches the caller.
 */
package wtf.gde.messenger

internal suspend fun AppVm.reloadThreads() {
    try {
        loadThreads()
    } catch (e: Exception) {
    }
}
