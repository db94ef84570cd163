/*
 * Defines the app's dark palette, chat gradients and Material colour scheme, plus modifiers for
 * pill and card surfaces. Lowercase aliases expose the same values under other getter names.
 * GdeTheme wraps content in MaterialTheme with the fixed scheme, and LocalNavBottom supplies 0.dp
 * wherever no value is provided.
 */
package wtf.gde.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

// ── Палитра ──
val Void    = Color(0xFF000000)   // чёрный
val Card    = Color(0xFF1C1C1E)
val Card2   = Color(0xFF2C2C2E)
/**
 * Alpha 0xB8 is 184 of 255, about 72% opacity, so content behind a pill stays faintly visible.
 */
val Pill    = Color(0xB82C2C2E)
/**
 * Hairline white at alpha 0x17 (23/255, about 9%); Line2 uses 0x29 (41/255, about 16%) for
 * stronger borders and outlines.
 */
val Line    = Color(0x17FFFFFF)
val Line2   = Color(0x29FFFFFF)
val TextMain = Color(0xFFFFFFFF)
val Muted   = Color(0xFF8E8E93)
val Dim     = Color(0xFF6C6C70)
val Blue    = Color(0xFF3E8EF7)
val Sky     = Color(0xFF6CB0FF)
val Green   = Color(0xFF30D158)
val Red     = Color(0xFFFF453A)
val Orange  = Color(0xFFFF9F0A)
val Warn    = Color(0xFFF5C04E)

// ── Чат ──
val MineA      = Color(0xFF6A5CF0)     // свои
val MineB      = Color(0xFF3E7CF4)
val BubIn      = Color(0xFF2C2840)     // чужие
/**
 * With no start or end offsets given, the gradient runs diagonally across the drawn bounds from
 * top-left to bottom-right.
 */
val MineBrush  = Brush.linearGradient(listOf(MineA, MineB))
val ChatBg     = Brush.verticalGradient(listOf(Color(0xFF07070D), Color(0xFF0B0B16), Color(0xFF07070D)))

// Имена, под которыми палитру зовут экраны (JvmName: у Void и void один геттер getVoid).
@get:JvmName("voidLc") val void = Void
@get:JvmName("cardLc") val card = Card
@get:JvmName("card2Lc") val card2 = Card2
@get:JvmName("textMainLc") val textMain = TextMain
@get:JvmName("mutedLc") val muted = Muted
@get:JvmName("dimLc") val dim = Dim
@get:JvmName("blueLc") val blue = Blue
@get:JvmName("skyLc") val sky = Sky
@get:JvmName("greenLc") val green = Green
@get:JvmName("redLc") val red = Red
@get:JvmName("orangeLc") val orange = Orange
@get:JvmName("warnLc") val warn = Warn
@get:JvmName("bubInLc") val bubIn = BubIn
@get:JvmName("mineBrushLc") val mineBrush = MineBrush

val LocalNavBottom = compositionLocalOf { 0.dp }

private val scheme = darkColorScheme(
    primary = Blue, onPrimary = Color.White,
    background = Void, onBackground = TextMain,
    surface = Card, onSurface = TextMain,
    surfaceVariant = Card2, onSurfaceVariant = Muted,
    error = Red, outline = Line2,
)

/** Тёмная тема приложения. */
@Composable fun GdeTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = scheme, content = content)
}

/**
 * Clipping comes first so the background and content stay inside the shape, and the border is
 * drawn last, on top; RoundedCornerShape(50) means a 50% corner radius, which fully rounds the
 * ends.
 */
fun Modifier.pill(shape: Shape = RoundedCornerShape(50)) = this.clip(shape).background(Pill, shape).border(1.dp, Line2, shape)
fun Modifier.card(shape: Shape = RoundedCornerShape(16.dp)) = this.clip(shape).background(Card, shape)
