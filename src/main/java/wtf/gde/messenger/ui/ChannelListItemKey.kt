/*
 * Maps an index to its item's key; the index must lie within items.
 */
package wtf.gde.messenger.ui

class ChannelListItemKey(internal val key: (Any?) -> Any, internal val items: List<*>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
