package wtf.gde.messenger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// ---------- network ----------

suspend fun startLoginRequest(via: String): JSONObject = withContext(Dispatchers.IO) { Net.start(via) }
