package wtf.gde.messenger

/**
 * Just delegates to Net.logout; any exception reaches the caller.
 */
suspend fun logout() { Net.logout() }
