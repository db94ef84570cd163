package wtf.gde.messenger

import org.json.JSONObject

// used by AppVm.loadPeople
internal suspend fun AppVm.fetchPeople(): JSONObject = Net.get("/api/mod/dm/people")
