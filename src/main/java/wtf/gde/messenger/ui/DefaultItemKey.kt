package wtf.gde.messenger.ui

/** Yields null for any item. */
object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so no item gets a distinct key.
     */
    override fun invoke(item: Any?): Any? = null
}
