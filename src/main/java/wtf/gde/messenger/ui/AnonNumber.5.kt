package wtf.gde.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.o
import wtf.gde.messenger.s

class AnonState {
    var cat by mutableStateOf(JSONObject())
    var balance by mutableLongStateOf(0); var mult by mutableStateOf(5.0); var anums by mutableStateOf(false); var ready by mutableStateOf(false); var busy by mutableStateOf(false)
    fun item(num: String) = (cat.optJSONArray("items") ?: JSONArray()).firstMapping { it.s("num") == num }
    /**
     * Truncates toward zero: a silverPrice of 12.5 with mult 5.0 gives 62. A missing silverPrice
     * gives 0.
     */
    val price get() = ((cat.optDouble("silverPrice", 0.0)) * mult).toLong()
    val cur: String get() = cat.optString("cur")
    /**
     * Only these four tiers can be locked, and only while anums is false.
     */
    fun locked(tier: String) = !anums && tier in setOf("god", "triada", "tetris", "reverse")

    /**
     * ready is set only by the success handler.
     */
    fun load(vm: AppVm) = busy(vm, { get("/api/mod/anum", ::apply) }) { d -> apply(d); ready = true }
    fun post(vm: AppVm, url: String, body: JSONObject, ok: String? = null, on: ((JSONObject) -> Unit)? = null) = vm.io(ok, {
        // The catalog is applied before `on` runs, so a callback that looks up an item by number
        // sees the updated list.
        post(url, body).also { apply(it) }.also { on?.invoke(it) }
    })
    /**
     * A response without "cat" keeps the current catalog. Missing balance, silverMult and anums
     * fall back to 0, 5.0 and false.
     */
    private fun apply(d: JSONObject) { d.o("cat")?.let { cat = it }; balance = d.optLong("balance"); mult = d.optDouble("silverMult", 5.0); anums = d.optBoolean("anums") }
}

// Формат «name|…|…» выводится как ⟨name|…|…⟩, остальные номера — как ⟨num …⟩.
@Composable
fun AnonText(fmt: String, tier: String, size: TextUnit) {
    val c = tierColor(tier)
    if (fmt.startsWith("name|")) {
        // With limit 3, any further '|' stays in the last part: "name|a|b|c" gives "a" and "b|c".
        // Missing parts render as empty.
        val parts = fmt.split("|", limit = 3)
        Text(buildAnnotatedString {
            append("⟨"); withStyle(SpanStyle(color = TierStroke)) { append("name") }; append("|")
            withStyle(SpanStyle(color = c, fontFamily = Mono, fontWeight = FontWeight.Black)) { append(parts.getOrElse(1) { "" }) }
            append("|"); withStyle(SpanStyle(color = c)) { append(parts.getOrElse(2) { "" }) }; append("⟩")
        }, fontSize = size, fontWeight = FontWeight.Black, maxLines = 2)
    } else Text(buildAnnotatedString {
        append("⟨"); withStyle(SpanStyle(color = TierStroke)) { append("num ") }
        withStyle(SpanStyle(color = c)) { append(fmt) }; append("⟩")
    }, fontSize = size, fontFamily = Mono, fontWeight = FontWeight.Black, maxLines = 1)
}

@Composable
fun AnonReveal(vm: AppVm, s: AnonState, num: String, title: String, again: Boolean, onClose: () -> Unit) {
    // Keyed on num, so a new num resets the shown number, while a purchase changes it only until
    // then.
    val shown = remember(num) { mutableStateOf(num) }
    FullSheet(title = title, onClose = onClose) {
        // The body renders nothing when the shown number is not in the catalog.
        val x = s.item(shown.value) ?: return@FullSheet
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp).padding(top = 8.dp), Arrangement.spacedBy(14.dp)) {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(card).padding(horizontal = 14.dp, vertical = 28.dp), Arrangement.spacedBy(10.dp), Alignment.CenterHorizontally) {
                AnonText(x.fmt, x.tier, 34.sp)
                GiftChip(TIER_NAMES[x.tier] ?: "", tierColor(x.tier))
                Text("Шанс такого номера: ${pctText(x.pct)}", color = muted, fontSize = 14.sp)
            }
            // «Сделать основным» — если номер ещё не активен.
            if (!x.active) GBtn("Сделать основным", enabled = !s.busy) { s.post(vm, "/api/mod/anum/use", JSONObject().put("num", x.num)) }
            // «Ещё попытка» — доступна, пока хватает баланса на цену.
            if (again) {
                GBtn("Ещё попытка · ${fmtN(s.price)} ${s.cur}", enabled = !s.busy && s.balance >= s.price, style = 1) {
                    s.post(vm, "/api/mod/anum/buy", JSONObject(), on = { d -> d.o("item")?.s("num")?.let { shown.value = it } })
                }
            }
            GBtn("Готово", style = 1) { onClose() }
        }
    }
}
