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
    // Threads reload before done, so the new group is already listed when its id arrives.
    loadThreads()
    done(r.s("id"))
}
