package wtf.gde.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.l

/** Витрина номеров: фильтры по тиру/сортировке + «мои лоты», по нажатию открывается лот. */
@Composable
fun AnonMarket(vm: AppVm, s: AnonState, onClose: () -> Unit) {
    var tier by remember { mutableStateOf("") }
    var sort by remember { mutableStateOf("new") }
    var mine by remember { mutableStateOf(false) }
    // Refetch counter with no other meaning: AnonLot bumps it through its second callback, which
    // relaunches the effect below with unchanged filters.
    var tick by remember { mutableStateOf(0) }
    var rows by remember { mutableStateOf(listOf<AnonItem>()) }
    var loaded by remember { mutableStateOf(false) }
    var lot by remember { mutableStateOf<AnonItem?>(null) }
    // Any change to tier, sort, mine or tick restarts this effect, so the list is always fetched
    // for the current filter set.
    LaunchedEffect(tier, sort, mine, tick) {
        var qp = "/api/mod/anmarket?sort=" + sort
        // An empty tier means "all tiers", so the parameter is left out rather than sent empty.
        if (tier.isNotEmpty()) qp += "&tier=" + tier
        if (mine) qp += "&mine=1"
        // A missing "items" array yields an empty list, and entries that are not JSON objects are
        // skipped.
        vm.call(qp) { d ->
            rows = (d.optJSONArray("items") ?: JSONArray()).let { a ->
                (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let { o -> AnonItem.from(o) } }
            }
            // Loaded is set only here and never reset, so "Загрузка…" shows only before the first
            // response arrives.
            s.balance = l(d, "balance"); loaded = true
        }
    }
    FullSheet("Маркет номеров", onClose) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("На счёте: " + fmtN(s.balance) + " " + s.cur, color = muted, fontSize = 14.sp, modifier = Modifier.weight(1f))
                AnonChip("Мои лоты", mine, { mine = !mine })
            }
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                AN_TIERS.forEach { (k, v) -> AnonChip(v, tier == k, { tier = k }) }
            }
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                .padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                AN_SORTS.forEach { (k, v) -> AnonChip(v, sort == k, { sort = k }) }
            }
            if (rows.isEmpty()) Box(Modifier.fillMaxWidth().padding(top = 40.dp), contentAlignment = Alignment.TopCenter) {
                // An empty list reads as loading, no own lots, or no lots at all, depending on
                // loaded and mine.
                Text(if (!loaded) "Загрузка…" else if (mine) "У тебя нет лотов" else "Лотов пока нет", color = muted, fontSize = 14.sp)
            } else Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                rows.forEach { x ->
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(card)
                        .clickable { lot = x }
                        .padding(horizontal = 14.dp, vertical = 11.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        AnonText(x.fmt, x.tier, 16.sp)
                        // A tier missing from TIER_NAMES gets an empty label but keeps its tier
                        // colour.
                        GiftChip(TIER_NAMES[x.tier] ?: "", tierColor(x.tier))
                        Spacer(Modifier.weight(1f))
                        Column(horizontalAlignment = Alignment.End) {
                            Text(fmtN(x.sale) + " " + s.cur, color = warn, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            if (x.mine) Text("твой лот", color = muted, fontSize = 11.sp)
                        }
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
    // This is composed after the sheet, so the lot opens on top of the list. Closing it clears
    // lot, and a change bumps tick to reload the rows.
    lot?.let { AnonLot(vm, s, it, { lot = null }, { tick++ }) }
}
