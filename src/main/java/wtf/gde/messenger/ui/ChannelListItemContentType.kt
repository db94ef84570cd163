/*
 * Turns a per-item content-type function into an index-based lookup over a fixed item list.
 */
package wtf.gde.messenger.ui

class ChannelListItemContentType(internal val contentType: (Any?) -> Any?, internal val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
