package wtf.gde.messenger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun AppVm.createGroup(pubs: Collection<String>, name: String, done: (String) -> Unit) {
    val arr = JSONArray()
    for (pub in pubs) arr.put(pub)
    val r = withContext(Dispatchers.IO) {
        Net.post("/api/mod/grpnew", JSONObject().put("name", name).put("pubs", arr))
    }
    // A refused group is shown and done never runs; threads reload before done, so the new group is already
    // listed when its id arrives.
    r.s("error").takeIf { it.isNotBlank() }?.let { toast(it); return }
    loadThreads()
    done(r.s("id"))
}
