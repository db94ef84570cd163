package wtf.gde.messenger

import org.json.JSONObject

// used by AppVm.loadContacts
internal suspend fun AppVm.fetchContacts(): JSONObject = Net.get("/api/mod/alias")
