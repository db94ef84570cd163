package wtf.gde.messenger.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import org.json.JSONObject
import wtf.gde.messenger.Net
import java.io.File
import java.net.URLEncoder

// Набор подарков из каталога сервера - список, имена и фирменные цвета. Берём асинхронно, а старый
// кэш применяем сразу (ui появится, даже не дожидаясь сети).
object GiftStore {
    class Def(val id: String, val name: String, val color: Color, val svg: String)

    var defs by mutableStateOf<Map<String, Def>>(emptyMap())
    var order by mutableStateOf<List<String>>(emptyList())
    // символы подарков из каталога
    var sym: Map<String, String> = emptyMap()
    // HTML WebGL-рендера с сервера; пусто - берётся вшитый gift3d.html
    var html: String = ""
    var ver: String = ""
    @Volatile private var busy = false
    private var lastNeed = 0L
    private var app: Context? = null

    fun init(ctx: Context) {
        if (defs.isNotEmpty()) return                       // уже загружено
        app = ctx.applicationContext
        var ok = false
        try {
            val f = File(ctx.filesDir, "gift_pack.json")
            // The saved server pack wins. If it is missing or fails to parse, the bundled
            // gifts.json is used instead.
            if (f.exists()) ok = apply(JSONObject(f.readText()))
        } catch (_: Throwable) {}
        if (!ok) apply(JSONObject(ctx.assets.open("gifts.json").bufferedReader().use { it.readText() }))
        sync()
    }

    // HTML WebGL-рендера: с сервера, а если его нет - вшитый запасной.
    fun htmlFor(c: android.content.Context): String =
        if (html.isNotEmpty()) html
        else c.assets.open("gift3d.html").bufferedReader().use { it.readText() }

    // С сервера, в фоне; ответ сохраняется в files/gift_pack.json.
    fun sync() {
        if (busy) return
        // Only one sync runs at a time; finally clears the flag even when the request throws.
        busy = true
        Thread { try {
            val d = Net.get("/api/public/gift-pack?v=${URLEncoder.encode(ver, "UTF-8")}")
            // "same" means the server still has this ver, so nothing is written or applied.
            if (!d.optBoolean("same", false) && d.has("items")) {
                try { app?.let { File(it.filesDir, "gift_pack.json").writeText(d.toString()) } } catch (_: Throwable) {}
                // Applied on the main thread because defs and order are Compose state. Snapshots
                // are reset only when the new pack parsed, so icons are redrawn with its html.
                Handler(Looper.getMainLooper()).post { if (apply(d)) GiftSnap.reset() }
            }
        } catch (_: Throwable) {} finally { busy = false } }.start()
    }

    // Пришла другая версия пакета - перечитаем каталог.
    fun check(pack: String) { if (pack.isNotEmpty() && pack != ver) sync() }

    private fun apply(j: JSONObject): Boolean { return try {
        val it = j.optJSONObject("items") ?: return false
        val m = LinkedHashMap<String, Def>()
        for (k in it.keys()) {
            val o = it.getJSONObject(k)
            // "c" holds "r,g,b" ints, e.g. "255, 80, 0" gives Color(255, 80, 0). A bad or short
            // value throws, and the whole pack is rejected.
            val c = o.getString("c").split(",").map { it.trim().toInt() }
            m[k] = Def(k, o.getString("n"), Color(c[0], c[1], c[2]), o.optString("svg"))
        }
        // An empty items object keeps the previous catalog.
        if (m.isEmpty()) return false
        val a = j.optJSONArray("order")
        // Without "order", items keep their JSON order, since LinkedHashMap preserves insertion
        // order.
        val ord = if (a != null) List(a.length()) { a.getString(it) } else m.keys.toList()
        sym = j.optJSONObject("sym")?.let { o -> o.keys().asSequence().associateWith { o.getString(it) } } ?: emptyMap()
        html = j.optString("html")
        ver = j.optString("ver")
        defs = m
        order = ord
        true
    } catch (_: Throwable) { false } }

    // Подарка не оказалось в каталоге - подтянем каталог (не чаще раз в минуту), и он дойдёт.
    fun need(gid: String) {
        if (gid.isEmpty() || defs.containsKey(gid)) return
        val now = System.currentTimeMillis()
        // One shared 60 s throttle for all unknown gids.
        if (now - lastNeed < 60_000) return
        lastNeed = now
        sync()
    }

    // Фирменный цвет подарка, иначе синий.
    fun color(gid: String): Color = defs[gid]?.color ?: blue
}
