package wtf.gde.messenger.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import org.json.JSONObject
import wtf.gde.messenger.o
import wtf.gde.messenger.s

// Маленькая иконка подарка из сообщения; модель берётся из u.model.f.
object GiftSvg {
    @Composable
    fun Small(gid: String, raw: JSONObject, size: Dp) {
        // Missing u, model or f falls back to "none".
        val f = raw.o("u")?.o("model")?.s("f") ?: "none"
        GiftArt(gid, size, f)
    }
}
