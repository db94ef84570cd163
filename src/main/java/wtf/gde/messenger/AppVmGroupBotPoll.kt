package wtf.gde.messenger

// re-reads a group after a bot joins it (ui/Groups.kt)
internal suspend fun AppVm.groupBotPoll(id: String) {
    // Any Exception from polling is swallowed, so the caller never fails here.
    try {
        pollConv(Conv('p', id), false)
    } catch (e: Exception) {
    }
}
