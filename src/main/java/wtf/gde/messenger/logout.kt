package wtf.gde.messenger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Just delegates to Net.logout, off the main thread; Net.logout swallows its own errors.
 */
suspend fun logout() { withContext(Dispatchers.IO) { Net.logout() } }
