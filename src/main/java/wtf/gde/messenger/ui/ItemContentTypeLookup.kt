/*
 * Turns a list index into the content type of the item at that index.
 */
package wtf.gde.messenger.ui

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws before contentType is called.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
