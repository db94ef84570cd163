package wtf.gde.messenger.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import java.util.Locale

private val AN_TIERS = listOf(
    "" to "Все",
    "myth" to "Мифические",
    "legend" to "Легендарные",
    "epic" to "Эпические",
    "rare" to "Редкие",
    "common" to "Обычные",
)

private val AN_SORTS = listOf(
    "new" to "Новые",
    "cheap" to "Дешевле",
    "dear" to "Дороже",
    "rare" to "По редкости",
)

/** Доля в процентах: 0,09% / 0,1% / 2,9% — запятая вместо точки, без хвостовых нулей. */
fun pctText(v: Double): String {
    // Locale.US guarantees a dot for the loop below; values under 1 keep two decimals so 0.09 is
    // not shown as 0.1.
    var s = if (v >= 1.0) "%.1f".format(Locale.US, v) else "%.2f".format(Locale.US, v)
    // The dot check stops stripping once the fraction is gone, so 5.0 becomes "5" but 10 keeps its
    // zero.
    while (s.contains(".") && (s.endsWith("0") || s.endsWith("."))) s = s.dropLast(1)
    return s.replace('.', ',') + "%"
}

@Composable
fun AnonText(fmt: String, tier: String, size: androidx.compose.ui.unit.TextUnit = 16.sp) {
    val st = androidx.compose.ui.text.TextStyle(fontSize = size, fontWeight = FontWeight.ExtraBold,
        fontFamily = FontFamily.Monospace)
    // Mythic tier gets a gradient brush instead of a solid colour.
    if (tier == "myth") {
        Text(fmt, style = st.copy(brush = androidx.compose.ui.graphics.Brush.horizontalGradient(
            listOf(Color(0xFF7DFFB0), Color(0xFFFFD662)))))
    } else {
        Text(fmt, style = st.copy(color = if (tier == "common") textMain else tierColor(tier)))
    }
}
