package wtf.gde.messenger

import org.json.JSONObject

// extracted from AppVm.loadContacts
internal suspend fun AppVm.loadContactsD(): JSONObject = Net.get("/api/mod/alias")
