/*
 * Builds an immutable track-group record from a JSON object.
 */
package wtf.gde.messenger.ui

import org.json.JSONObject
import wtf.gde.messenger.b
import wtf.gde.messenger.i
import wtf.gde.messenger.o
import wtf.gde.messenger.s
import wtf.gde.messenger.strs

/** Группа треков: ключ, название, число треков, прослушивания, лайки, признак off и обложки. */
data class MGroup(val key: String, val name: String, val n: Int, val plays: Int, val likes: Int,
                  val off: Boolean, val covers: List<MCoverRef>) {
    companion object {
        fun from(j: JSONObject): MGroup {
            val cv = j.o("cv")
            // Each cover key is paired with the integer stored under that key in cv; it is 1 when
            // cv is null or lacks the key.
            return MGroup(j.s("key"), j.s("name"), j.i("n"), j.i("plays"),
                j.i("likes"), j.b("off"),
                j.strs("covers").map { MCoverRef(it, cv?.optInt(it, 1) ?: 1) })

        }
    }
}
