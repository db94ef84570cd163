package wtf.gde.messenger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// extracted from AppVm.loadMe
internal suspend fun AppVm.loadMeD(): JSONObject = withContext(Dispatchers.IO) { Net.get("/api/mod/me") }
