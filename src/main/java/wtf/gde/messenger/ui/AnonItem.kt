/*
 * Builds one AnonItem from a server JSON object, taking the seller's pub and nick from its nested
 * "seller" object.
 */
package wtf.gde.messenger.ui

import org.json.JSONObject
import wtf.gde.messenger.b
import wtf.gde.messenger.i
import wtf.gde.messenger.o
import wtf.gde.messenger.s

data class AnonItem(
    val num: String, val fmt: String, val tier: String, val kind: String,
    val pct: Double, val price: Int, val active: Boolean, val sale: Int,
    val mine: Boolean, val sellerPub: String, val sellerNick: String,
) {
    companion object {
        fun from(o: JSONObject): AnonItem {
            val se = o.o("seller")
            return AnonItem(
                num = o.s("num"),
                fmt = o.s("fmt"),
                tier = o.s("tier").ifBlank { "common" },
                kind = o.s("kind"),
                pct = o.optDouble("pct", 0.0),
                price = o.i("price"),
                active = o.b("active"),
                sale = o.i("sale"),
                mine = o.b("mine"),
                sellerPub = se?.s("pub").orEmpty(),
                sellerNick = se?.s("nick").orEmpty(),
            )
        }
    }
}
