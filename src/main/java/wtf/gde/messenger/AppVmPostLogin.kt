package wtf.gde.messenger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// a sign-in request on the IO dispatcher
private suspend fun AppVm.postLogin(path: String, body: JSONObject): JSONObject =
    withContext(Dispatchers.IO) { Net.post(path, body) }
