package wtf.gde.messenger

import org.json.JSONObject

// the channel list request
private suspend fun AppVm.fetchChans(): JSONObject = Net.get("/api/mod/ch")
