package wtf.gde.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val PrimeInk = Color(0xFF0E0F12) // тёмный цвет иконок активных perks

private data class Tier(
    val id: String,
    val name: String,
    val price: String,
    val period: String,
    val save: String?,
    val hot: Boolean,
    val gradient: List<Color>,
    val accent: Color,
    val glow: Color,
    val perks: List<Perk>,
)

/**
 * each tier lists the month perks again in full; editing a shared perk means changing every copy.
 */
private val TIERS = listOf(
    Tier(
        id = "month",
        name = "PRIME",
        price = "150",
        period = "₽ / месяц",
        save = null,
        hot = false,
        gradient = listOf(Color(0xFF241D40), Color(0xFF1A1530), Color(0xFF15102A)),
        accent = Color(0xFFB79CFF),
        glow = Color(0x338B6BFF),
        perks = listOf(
            Perk("sparkle", "NakamaFF + NakamaFG", "модерация + кадр памяти на каждом фото"),
            Perk("bolt", "GlowCharts", "неоновые свечи и метчики БД"),
            Perk("crown", "Значок PRIME", "в профиле и сообщениях"),
        ),
    ),
    Tier(
        id = "year",
        name = "PRIME · ГОД",
        price = "1 200",
        period = "₽ / год",
        save = "экономия 33%",
        hot = true,
        gradient = listOf(Color(0xFF332710), Color(0xFF1F1A0E), Color(0xFF16120A)),
        accent = Color(0xFFFFCE7A),
        glow = Color(0x33E2A93B),
        perks = listOf(
            Perk("sparkle", "NakamaFF + NakamaFG", "модерация + кадр памяти на каждом фото"),
            Perk("bolt", "GlowCharts", "неоновые свечи и метчики БД"),
            Perk("crown", "Значок PRIME", "в профиле и сообщениях"),
            Perk("sparkle", "Премиум-кадр активен", "GlowFrame доступен всегда"),
        ),
    ),
    Tier(
        id = "life",
        name = "PRIME · НАВСЕГДА",
        price = "4 000",
        period = "₽ один раз",
        save = "точка лимита",
        hot = false,
        gradient = listOf(Color(0xFF103A32), Color(0xFF0D1822), Color(0xFF0A1117)),
        accent = Color(0xFF6EE7C9),
        glow = Color(0x332BD39A),
        perks = listOf(
            Perk("sparkle", "NakamaFF + NakamaFG", "модерация + кадр памяти на каждом фото"),
            Perk("bolt", "GlowCharts", "неоновые свечи и метчики БД"),
            Perk("crown", "Значок PRIME", "в профиле и сообщениях"),
            Perk("sparkle", "Premium Voice", "белый шумодав навсегда"),
            Perk("text", "GoldenText", "кастомный просвечивающий текст"),
        ),
    ),
)

@Composable
private fun PerkRow(p: Perk, live: Boolean) {
    // top alignment keeps the icon level with the title when the description wraps.
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.Top) {
        // both branches build a Brush so background() takes one type; the inactive gradient uses
        // two equal colors, so it renders flat.
        Box(
            Modifier.size(34.dp).clip(RoundedCornerShape(10.dp))
                .background(
                    if (live) Brush.linearGradient(listOf(Color(0xFFD9DCE4), Color(0xFF8B92A1)))
                    else Brush.linearGradient(listOf(Color(0x14FFFFFF), Color(0x14FFFFFF))),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // dark PrimeInk is for contrast on the light silver tile that active perks get.
            Ico(p.icon, 19.dp, if (live) PrimeInk else Color(0xFF9AA0AC))
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the leftover width, so long descriptions wrap instead
        // of pushing the "скоро" pill off the row.
        Column(Modifier.weight(1f)) {
            Text(p.title, color = if (live) textMain else Color(0xFFCFD3DC), fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold)
            Text(p.text, color = Color(0xFF9AA0AC), fontSize = 13.sp, lineHeight = 18.sp)
        }
        // only perks that are not live get the "скоро" pill.
        if (!live) {
            Spacer(Modifier.width(8.dp))
            Text(
                "скоро",
                Modifier.border(1.dp, Color(0x2EFFFFFF), CircleShape).padding(horizontal = 8.dp, vertical = 2.dp),
                color = Color(0xFF9AA0AC), fontSize = 11.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}
