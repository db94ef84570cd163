package wtf.gde.messenger

// used by AppVm.launchAct
internal suspend fun AppVm.runAct(block: suspend () -> Unit) = try {
    block()
} catch (e: AuthException) {
    // Auth failures end the session instead of showing a toast.
    dropSession()
} catch (e: Exception) {
    toast(e.message ?: "Не получилось")
}

/** runAct in a screen's own coroutine: a request cancelled as its screen goes ends quietly, not as a message. */
internal suspend fun AppVm.screenAct(block: suspend () -> Unit) = runAct {
    try { block() } catch (e: kotlinx.coroutines.CancellationException) {}
}
