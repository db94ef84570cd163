/*
 * Holds one username listing and builds it from a JSON object through the o, s, i and b helpers.
 */
package wtf.gde.messenger.ui

import org.json.JSONObject
import wtf.gde.messenger.b
import wtf.gde.messenger.i
import wtf.gde.messenger.o
import wtf.gde.messenger.s

/** Юзернейм на продаже/в рынке. */
data class UnameItem(
    val name: String, val tier: String, val price: Int, val active: Boolean,
    val sale: Int, val mine: Boolean, val sellerPub: String, val sellerNick: String
) {
    companion object {
        fun from(o: JSONObject): UnameItem {
            // When seller comes back null, both seller fields fall back to empty strings. A blank
            // tier becomes "common".
            val s = o.o("seller")
            return UnameItem(
                o.s("name"), o.s("tier").ifBlank { "common" },
                o.i("price"), o.b("active"), o.i("sale"), o.b("mine"),
                s?.s("pub").orEmpty(), s?.s("nick").orEmpty(),
            )
        }
    }
}
