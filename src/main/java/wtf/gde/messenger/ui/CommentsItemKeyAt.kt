package wtf.gde.messenger.ui

// Maps a list index to the key of the comment at that index.
class CommentsItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * An index outside items throws, so items must be the same list the lazy list was sized from.
     */
    override operator fun invoke(index: Int): Any? = key(items[index])
}
