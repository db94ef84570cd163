package wtf.gde.messenger.ui

// Maps a list index to the content type of the subscriber at that index.
class SubsItemTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * An index outside items throws, so items must match the list's item count.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
