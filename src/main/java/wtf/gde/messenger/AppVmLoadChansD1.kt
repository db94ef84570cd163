package wtf.gde.messenger

import org.json.JSONObject

// extracted from AppVm.loadChans
private suspend fun AppVm.loadChansD(): JSONObject = Net.get("/api/mod/ch")
