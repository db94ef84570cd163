package wtf.gde.messenger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun AppVm.edit(c: Conv, id: Int, text: String, done: () -> Unit) {
    val d = withContext(Dispatchers.IO) {
        Net.post(c.act, JSONObject().put("act", "edit").put("id", id).put("text", text.trim()))
    }
    // A refused edit is shown and leaves the editor open; a returned msg is merged into st(c).
    d.s("error").takeIf { it.isNotBlank() }?.let { toast(it); return }
    d.o("msg")?.let { st(c).merge(listOf(it)) }
    done()
}
