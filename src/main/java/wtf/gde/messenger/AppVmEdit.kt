package wtf.gde.messenger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun AppVm.edit(c: Conv, id: Int, text: String, done: () -> Unit) {
    val d = withContext(Dispatchers.IO) {
        Net.post(c.act, JSONObject().put("act", "edit").put("id", id).put("text", text.trim()))
    }
    // A returned msg is merged into st(c); done runs whether or not one came back.
    d.o("msg")?.let { st(c).merge(listOf(it)) }
    done()
}
