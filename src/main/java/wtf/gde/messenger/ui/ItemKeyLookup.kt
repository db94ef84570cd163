/*
 * Turns a list index into the key of the item at that index.
 */
package wtf.gde.messenger.ui

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * An index outside items throws before key is called.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
