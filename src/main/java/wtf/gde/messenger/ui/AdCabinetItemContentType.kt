/*
 * Adapts a per-item contentType lambda into the index-based lookup that lazy lists take.
 */
package wtf.gde.messenger.ui

internal class AdCabinetItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
