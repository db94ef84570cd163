package wtf.gde.messenger

// extracted from AppVm.launchAct
internal suspend fun AppVm.launchAct1(block: suspend () -> Unit) = try {
    block()
} catch (e: AuthException) {
    // Auth failures end the session instead of showing a toast.
    dropSession()
} catch (e: Exception) {
    toast(e.message ?: "Не получилось")
}

/** launchAct1 in a screen's own coroutine: a request cancelled as its screen goes ends quietly, not as a message. */
internal suspend fun AppVm.screenAct(block: suspend () -> Unit) = launchAct1 {
    try { block() } catch (e: kotlinx.coroutines.CancellationException) {}
}
