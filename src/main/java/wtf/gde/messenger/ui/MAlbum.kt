/*
 * Holds one album read from a JSON object; from fills each field from the key of the same name,
 * using s, i, b or strs according to the field's type.
 */
package wtf.gde.messenger.ui

import org.json.JSONObject
import wtf.gde.messenger.b
import wtf.gde.messenger.i
import wtf.gde.messenger.s
import wtf.gde.messenger.strs

data class MAlbum(
    val id: String,
    val title: String,
    val artist: String,
    val n: Int,
    val dur: Int,
    val cvt: String,
    val cv: Int,
    val plays: Int,
    val mine: Boolean,
    val off: Boolean,
    val ids: List<String>
) { companion object { fun from(j: JSONObject) = MAlbum(s(j, "id"), s(j, "title"), s(j, "artist"), i(j, "n"), i(j, "dur"), s(j, "cvt"), i(j, "cv"), i(j, "plays"), b(j, "mine"), b(j, "off"), strs(j, "ids")) } }
