package wtf.gde.messenger

// extracted from AppVm.groupBot
internal suspend fun AppVm.groupBotPoll(id: String) {
    // Any Exception from polling is swallowed, so the caller never fails here.
    try {
        pollConv(Conv('p', id), false)
    } catch (e: Exception) {
    }
}
