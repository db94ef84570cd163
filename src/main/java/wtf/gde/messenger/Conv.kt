/*
 * Identifies a conversation by a one-character type and an id, and derives from them its API
 * paths, a map key and a URL fragment.
 */
package wtf.gde.messenger

import java.net.URLEncoder

data class Conv(
    val t: Char,
    val id: String = "",
) {
    val key: String get() = "$t:$id"
    /**
     * Any type other than 'g' or 'p' is treated as a DM; spaces in id become %20.
     */
    val base: String get() = when (t) {
        'g' -> "/api/mod/chat"
        'p' -> "/api/mod/grp/${URLEncoder.encode(id, "UTF-8").replace("+", "%20")}"
        else -> "/api/mod/dm/${URLEncoder.encode(id, "UTF-8").replace("+", "%20")}"
    }
    val act: String get() = if (t == 'g') "/api/mod/chat/act" else "$base/act"
    val hash: String get() = when (t) {
        'g' -> "#general"
        'p' -> "#grp=$id"
        else -> "#dm=$id"
    }
}
