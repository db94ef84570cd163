package wtf.gde.messenger

import org.json.JSONObject

// extracted from AppVm.loadPeople
internal suspend fun AppVm.loadPeopleD(): JSONObject = Net.get("/api/mod/dm/people")
