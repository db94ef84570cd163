/*
 * Shows the user's rating level and progress using a JSON object fetched from "/api/mod/rating"
 * through AppVm.call. rememberRating keeps the fetched object in a state that stays null until the
 * call's last callback stores its argument. RatingCard renders a compact clickable row from that
 * object, and RatingSheet renders a full breakdown of progress, bonuses and rules. Each of them
 * calls rememberRating itself, so each holds and requests its own copy. Both color the level badge
 * through lvlBrush and lvlInk, which put levels into tiers with the same (n - 1) / 2 step.
 */
package wtf.gde.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

import wtf.gde.messenger.AppVm
import wtf.gde.messenger.i
import wtf.gde.messenger.l
import wtf.gde.messenger.s

/**
 * RtBlue and RtGreen are the two ends of every progress-bar gradient. RtGreen also colors bonus
 * values and the counted-rule badge.
 */
private val RtGreen = Color(0xFF34D399)
private val RtBlue = Color(0xFF4AA3FF)

// One gradient tier per two levels, capped at the sixth tier.
fun lvlBrush(n: Int): Brush {
    // Kotlin integer division truncates toward zero, so n = 1 or 2 gives tier 0, n = 3 or 4 gives
    // tier 1, and n = 11 and above is capped at tier 5. For n = 0, (-1) / 2 = 0, and for n = -2,
    // (-3) / 2 = -1 is raised to 0, so non-positive levels get the first tier.
    val p = when (((n - 1) / 2).coerceIn(0, 5)) {
        0 -> 0xFF6B7A90.toInt() to 0xFF4D5A6E.toInt()
        1 -> 0xFF34D399.toInt() to 0xFF16A37A.toInt()
        2 -> 0xFF4AA3FF.toInt() to 0xFF2563EB.toInt()
        3 -> 0xFFB07CFF.toInt() to 0xFF7C3AED.toInt()
        4 -> 0xFFFFB04A.toInt() to 0xFFEF6C00.toInt()
        else -> 0xFFFFE08A.toInt() to 0xFFE0A400.toInt()
    }
    return Brush.linearGradient(listOf(Color(p.first), Color(p.second)))
}

// Dark text on the brightest tier, white otherwise.
private fun lvlInk(n: Int): Color = if ((n - 1) / 2 >= 5) Color(0xFF3B2A00) else Color.White

/**
 * Draws nothing when n <= 0. Text padding and font size scale with size: at the default 20.dp the
 * padding is 6dp per side and the font is 11sp, and at 34.dp it is about 10.2dp and 18.7sp. A
 * corner radius of half the height rounds the ends fully.
 */
@Composable
fun LvlPill(n: Int, modifier: Modifier = Modifier, size: Dp = 20.dp, onClick: (() -> Unit)? = null) {
    if (n <= 0) return
    val base = modifier
        .height(size).heightIn(min = size)
        .clip(RoundedCornerShape(size / 2))
        .background(lvlBrush(n))
    // The click target is added only when onClick is given. Because it follows clip, its ripple
    // stays inside the pill shape.
    val pill = if (onClick != null) base.clickable(onClick = onClick) else base
    Box(pill, contentAlignment = Alignment.Center) {
        Text(
            n.toString(),
            modifier = Modifier.padding(horizontal = size * 0.30f),
            color = lvlInk(n),
            fontSize = (size.value * 0.55f).sp,
            fontWeight = FontWeight.ExtraBold
        )
    }
}

/**
 * The state is remembered per call site, so each composable that calls this gets its own value and
 * its own request. The function returns null until the callback writes a result, and it stays null
 * if that callback never runs.
 */
@Composable
fun rememberRating(vm: AppVm): JSONObject? {
    val state = remember { mutableStateOf<JSONObject?>(null) }
    // Keyed on Unit, the request runs once when the caller enters composition and is not repeated
    // on recomposition.
    LaunchedEffect(Unit) {
        vm.call("/api/mod/rating", null, {}, { state.value = it })
    }
    return state.value
}

@Composable
fun RatingCard(vm: AppVm, onOpen: () -> Unit) {
    // The card takes no space while loading and also when the level is zero or below.
    val r = rememberRating(vm) ?: return
    val lvl = i(r, "lvl")
    if (lvl <= 0) return
    // When "cur" is missing or blank, a fixed currency abbreviation is used in the captions.
    val cur = s(r, "cur").ifBlank { "ШК" }
    // pct is a fraction from 0 to 1. Values are clamped, so 1.4 becomes 1, -0.2 becomes 0, and a
    // missing key gives 0, which keeps the fill inside its track.
    val pct = r.optDouble("pct", 0.0).toFloat().coerceIn(0f, 1f)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(card)
            .clickable(onClick = onOpen)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        LvlPill(lvl, size = 34.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("Уровень $lvl", color = textMain, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(
                "${fmtN(l(r, "pts"))} из ${fmtN(l(r, "to"))} $cur до уровня ${lvl + 1}",
                color = muted, fontSize = 13.sp
            )
            // The inner box fills the share pct of the track's width, so pct 0.25 colors a quarter
            // of the 5dp bar.
            Box(Modifier.padding(top = 7.dp).fillMaxWidth().height(5.dp).clip(RoundedCornerShape(3.dp)).background(card2)) {
                Box(
                    Modifier.fillMaxWidth(pct).height(5.dp).clip(RoundedCornerShape(3.dp))
                        .background(Brush.horizontalGradient(listOf(RtBlue, RtGreen)))
                )
            }
        }
    }
}

@Composable
fun RatingSheet(vm: AppVm, onClose: () -> Unit) {
    // The sheet opens at once and shows a loading text until rememberRating returns a value.
    val r = rememberRating(vm)
    FullSheet("Рейтинг", onClose) {
        if (r == null) {
            Box(Modifier.fillMaxSize().padding(top = 60.dp), contentAlignment = Alignment.TopCenter) {
                Text("Загрузка…", color = muted)
            }
            // Leaving the content lambda early here means nothing else is drawn while the result
            // is missing.
            return@FullSheet
        }
        val lvl = i(r, "lvl")
        val cur = s(r, "cur").ifBlank { "ШК" }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A level of zero or below gets an explanation instead of progress. return@Column
            // skips every later section, including the bottom spacer.
            if (lvl <= 0) {
                Text(
                    "Без уровня", modifier = Modifier.padding(top = 40.dp),
                    color = textMain, fontSize = 20.sp, fontWeight = FontWeight.Bold
                )
                Text(
                    "У администрации уровня нет: $cur не тратятся, а уходят в казну.",
                    color = muted, fontSize = 14.sp, textAlign = TextAlign.Center
                )
                return@Column
            }
            // The same clamp as in the card keeps the wider 8dp bar within its track.
            val pct = r.optDouble("pct", 0.0).toFloat().coerceIn(0f, 1f)
            Box(
                Modifier.padding(top = 10.dp).size(76.dp).clip(RoundedCornerShape(24.dp)).background(lvlBrush(lvl)),
                contentAlignment = Alignment.Center
            ) {
                // The large badge reuses the pill's tier gradient and ink, so its colors match
                // LvlPill for the same level.
                Text(lvl.toString(), color = lvlInk(lvl), fontSize = 34.sp, fontWeight = FontWeight.ExtraBold)
            }
            Text("Уровень $lvl", color = textMain, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("Рейтинг растёт, когда ты тратишь $cur", color = muted, fontSize = 13.sp, textAlign = TextAlign.Center)

            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(card)
                    .padding(horizontal = 16.dp, vertical = 14.dp)
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Text("Уровень $lvl", modifier = Modifier.weight(1f), color = textMain, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Text("Уровень ${lvl + 1}", color = textMain, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
                Box(Modifier.padding(vertical = 10.dp).fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)).background(card2)) {
                    Box(
                        Modifier.fillMaxWidth(pct).height(8.dp).clip(RoundedCornerShape(4.dp))
                            .background(Brush.horizontalGradient(listOf(RtBlue, RtGreen)))
                    )
                }
                Text(
                    "${fmtN(l(r, "pts"))} / ${fmtN(l(r, "to"))} $cur",
                    modifier = Modifier.fillMaxWidth(), color = muted, fontSize = 13.sp, textAlign = TextAlign.Center
                )
            }

            RtHead("Твои бонусы")
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(card).padding(horizontal = 16.dp, vertical = 4.dp)
            ) {
                // Both values are shown as percentages. When neither is positive, a hint about
                // level 2 replaces the bonus rows.
                val fee = i(r, "fee_off")
                val day = i(r, "day_up")
                if (fee <= 0 && day <= 0) {
                    Text(
                        "Бонусы появятся с уровня 2: меньше комиссия и выше дневной лимит переводов.",
                        modifier = Modifier.padding(vertical = 12.dp), color = muted, fontSize = 13.sp
                    )
                } else {
                    if (fee > 0) RtBonus("Комиссия переводов", "−$fee%", false)
                    // The divider above the daily-limit row is drawn only when a fee row sits
                    // above it.
                    if (day > 0) RtBonus("Дневной лимит переводов", "+$day%", fee > 0)
                }
            }

            RtHead("Что считается")
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(card).padding(horizontal = 16.dp, vertical = 2.dp)
            ) {
                // Entries are copied out of the JSONArray and any element that is not an object is
                // skipped. A missing "rules" array leaves the section empty.
                val rules = ArrayList<JSONObject>()
                val arr = r.optJSONArray("rules")
                if (arr != null) for (k in 0 until arr.length()) arr.optJSONObject(k)?.let { rules.add(it) }
                rules.forEachIndexed { i, x ->
                    if (i > 0) Box(Modifier.fillMaxWidth().height(0.5.dp).background(Color(0x14FFFFFF)))
                    // A rule gets the counted badge only when "t" is exactly "plus". Any other
                    // value, or a missing key, shows the not-counted badge.
                    val plus = s(x, "t") == "plus"
                    Column(Modifier.padding(vertical = 11.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                Modifier.clip(RoundedCornerShape(6.dp))
                                    .background(if (plus) Color(0x2E34D399) else Color(0x1AFFFFFF))
                                    .padding(horizontal = 6.dp, vertical = 3.dp)
                            ) {
                                Text(
                                    if (plus) "ПЛЮС" else "НЕ СЧИТАЕТСЯ",
                                    color = if (plus) RtGreen else muted, fontSize = 10.sp, fontWeight = FontWeight.Bold
                                )
                            }
                            Spacer(Modifier.width(8.dp))
                            Text(s(x, "h"), color = textMain, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        }
                        Text(s(x, "d"), modifier = Modifier.padding(top = 3.dp), color = muted, fontSize = 13.sp)
                    }
                }
            }
            Spacer(Modifier.height(30.dp))
        }
    }
}

/**
 * Section caption drawn in muted color above each card group in the sheet.
 */
@Composable
private fun RtHead(t: String) {
    Text(
        t, modifier = Modifier.fillMaxWidth().padding(start = 2.dp),
        color = muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
    )
}

/**
 * When line is true, a hairline divider is drawn above the row. The value text is always green.
 */
@Composable
private fun RtBonus(label: String, v: String, line: Boolean) {
    if (line) Box(Modifier.fillMaxWidth().height(0.5.dp).background(Color(0x14FFFFFF)))
    Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = textMain, fontSize = 15.sp)
        Text(v, color = RtGreen, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}
