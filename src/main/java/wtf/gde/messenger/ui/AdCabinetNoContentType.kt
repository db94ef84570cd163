/*
 * Returns null as the content type for every item, so all items share one type.
 */
package wtf.gde.messenger.ui

internal object AdCabinetNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
