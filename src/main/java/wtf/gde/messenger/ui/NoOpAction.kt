package wtf.gde.messenger.ui

/** Action that does nothing. */
private object NoOpAction : () -> Unit {
    /**
     * Returns at once and holds no state, so one shared instance serves everywhere.
     */
    override fun invoke() = Unit
}
