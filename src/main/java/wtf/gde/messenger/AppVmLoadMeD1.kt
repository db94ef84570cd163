package wtf.gde.messenger

import org.json.JSONObject

// extracted from AppVm.loadMe
private suspend fun AppVm.loadMeD(): JSONObject = Net.get("/api/mod/me")
