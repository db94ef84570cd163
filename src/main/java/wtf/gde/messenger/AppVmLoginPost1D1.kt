package wtf.gde.messenger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// extracted from AppVm.loginPost
private suspend fun AppVm.loginPostD(path: String, body: JSONObject): JSONObject =
    withContext(Dispatchers.IO) { Net.post(path, body) }
