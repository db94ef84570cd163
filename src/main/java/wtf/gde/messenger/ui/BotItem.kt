/*
 * Builds a BotItem from a server JSON object. The cmds array becomes one string with a "c - d"
 * line per command object. Entries that aren't objects are skipped, and a missing array gives an
 * empty string.
 */
package wtf.gde.messenger.ui

import org.json.JSONObject
import wtf.gde.messenger.i
import wtf.gde.messenger.s

// ---- BOTS ----
class BotItem(val id: String, val pub: String, val username: String, val name: String, val about: String, val avatar: String, val token: String, val webhook: String, val cmds: String, val pending: Int, val msgs: Int) {
  companion object { fun from(o: JSONObject): BotItem {
    val a = o.optJSONArray("cmds"); val cl = ArrayList<String>()
    if (a != null) for (i in 0 until a.length()) a.optJSONObject(i)?.let { cl.add(it.s("c") + " - " + it.s("d")) }
    return BotItem(o.s("id"), o.s("pub"), o.s("username"), o.s("name"), o.s("about"), o.s("avatar"), o.s("token"), o.s("webhook"), cl.joinToString("\n"), o.i("pending"), o.i("msgs"))
  } }
}
