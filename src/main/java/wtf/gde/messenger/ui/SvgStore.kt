/*
 * Loads interface icons, stickers and reactions from three JSON asset files into process-wide
 * fields that screens read once init has run. init parses each file in turn, fills the fields,
 * then passes the same context to GiftStore.init.
 */
package wtf.gde.messenger.ui

import android.content.Context
import androidx.compose.ui.graphics.Color
import org.json.JSONArray
import org.json.JSONObject

/** SVG-ассеты (иконки, стикеры, реакции), загружаемые из assets один раз. */
object SvgStore {
    /** id→SVG-строка иконок интерфейса. */
    var icons: Map<String, String> = emptyMap()
    var stickers: List<StickerDef> = emptyList()
    /** Реакции: (эмодзи, SVG). */
    var reactions: List<Pair<String, String>> = emptyList()
    /** Цвет реакции по эмодзи. */
    var rxColor: Map<String, Color> = emptyMap()

    fun init(ctx: Context) {
        fun read(n: String) = ctx.assets.open(n).bufferedReader().use { it.readText() }
        // A non-empty icons map marks a finished load, so repeat calls return early and GiftStore
        // is not re-initialised; an empty icons.json would make every call reread all three files.
        if (icons.isNotEmpty()) return
        val ic = JSONObject(read("icons.json"))
        icons = ic.keys().asSequence().associateWith { ic.getString(it) }
        val st = JSONArray(read("stickers.json"))
        stickers = (0 until st.length()).map {
            val o = st.getJSONObject(it)
            StickerDef(o.getString("id"), o.getString("l"), o.getString("svg"))
        }
        val rx = JSONObject(read("reactions.json"))
        reactions = rx.keys().asSequence().map { it to rx.getJSONObject(it).getString("svg") }.toList()
        rxColor = rx.keys().asSequence().associateWith { parseHex(rx.getJSONObject(it).getString("c")) }
        GiftStore.init(ctx)
    }
}
