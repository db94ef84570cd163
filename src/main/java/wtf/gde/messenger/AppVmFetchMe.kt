package wtf.gde.messenger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// used by AppVm.loadMe
internal suspend fun AppVm.fetchMe(): JSONObject = withContext(Dispatchers.IO) { Net.get("/api/mod/me") }
