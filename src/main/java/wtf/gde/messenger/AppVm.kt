package wtf.gde.messenger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun AppVm.uploadTo(
    fail: ((String) -> Unit)?,
    done: (JSONObject) -> Unit,
    path: String,
    bytes: ByteArray,
    mime: String
) {
    val d = withContext(Dispatchers.IO) { Net.upload(path, bytes, mime) }
    val er = d.s("error")
    // A non-blank "error" field means failure; with no fail callback, it goes to toast.
    if (er.isNotBlank()) (fail ?: ::toast)(er) else done(d)
}
