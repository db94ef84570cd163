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
