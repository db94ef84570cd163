package wtf.gde.messenger

import org.json.JSONObject

// extracted from AppVm.loadContacts
private suspend fun AppVm.loadContactsD(): JSONObject = Net.get("/api/mod/alias")
