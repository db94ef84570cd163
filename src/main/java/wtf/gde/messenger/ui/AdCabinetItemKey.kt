/*
 * Turns a per-item key lambda into a lookup by index over items.
 */
package wtf.gde.messenger.ui

internal class AdCabinetItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
