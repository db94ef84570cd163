/*
 * Shared Compose pieces for a user's name line, plus helpers that turn message timestamps into
 * labels. NameRow puts NickText, an optional WornIcon and RoleTag in one row. NickText draws the
 * name with an optional color, glow and a vector icon from nickIconPath, and RoleTag adds
 * VerifiedBadge and a colored pill. The time helpers take Unix seconds and multiply them by 1000
 * for Date. They compare year and day of year with the device's current Calendar to pick relative
 * or absolute labels, some of them in Russian.
 */
package wtf.gde.messenger.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import wtf.gde.messenger.Fx
import wtf.gde.messenger.Role
import wtf.gde.messenger.Worn

/**
 * Builds a filled outline for a named icon inside a w×w square. Every shape is written in 0..1
 * coordinates and scaled by w, and an unknown name returns null, so callers draw nothing.
 */
fun nickIconPath(icon: String, w: Float): Path? {
    // Takes x,y pairs: it moves to the first pair, draws lines through the rest and closes back to
    // the start, so pts must hold an even count of at least two.
    fun poly(path: Path, vararg pts: Float) {
        path.moveTo(pts[0] * w, pts[1] * w)
        var i = 2
        while (i < pts.size) { path.lineTo(pts[i] * w, pts[i + 1] * w); i += 2 }
        path.close()
    }
    val p = Path()
    when (icon) {
        "star" -> {
            // Ten vertices at 36° steps from straight up: even ones on radius 0.5, odd ones on
            // 0.2, centered at (0.5, 0.52). For example, i=0 gives (0.5, 0.02) and i=1, at -54°,
            // gives about (0.618, 0.358) before scaling.
            val n = 10
            // alternating outer and inner points in normalized coordinates
            val np = FloatArray(n * 2)
            for (i in 0 until n) {
                val r = if (i % 2 == 0) 0.5f else 0.2f
                val a = Math.toRadians(-90.0 + i * 360.0 / n)
                np[i * 2] = (r * Math.cos(a)).toFloat() + 0.5f; np[i * 2 + 1] = (r * Math.sin(a)).toFloat() + 0.52f
            }
            poly(p, *np)
        }
        "heart" -> {
            // Starts at the bottom tip, curves up the left lobe to the center dip at (0.5, 0.28),
            // then mirrors down the right lobe back to the tip.
            p.moveTo(w * 0.5f, w * 0.9f)
            p.cubicTo(w * 0.1f, w * 0.6f, 0f, w * 0.3f, w * 0.25f, w * 0.15f)
            p.cubicTo(w * 0.4f, w * 0.05f, w * 0.5f, w * 0.2f, w * 0.5f, w * 0.28f)
            p.cubicTo(w * 0.5f, w * 0.2f, w * 0.6f, w * 0.05f, w * 0.75f, w * 0.15f)
            p.cubicTo(w, w * 0.3f, w * 0.9f, w * 0.6f, w * 0.5f, w * 0.9f)
            p.close()
        }
        "flame" -> {
            // Starts at the top point, sweeps down the right side, across the rounded base and
            // back up the left side to the top.
            p.moveTo(w * 0.5f, 0f)
            p.cubicTo(w * 0.9f, w * 0.35f, w * 0.95f, w * 0.6f, w * 0.8f, w * 0.8f)
            p.cubicTo(w * 0.7f, w * 0.95f, w * 0.3f, w * 0.95f, w * 0.2f, w * 0.8f)
            p.cubicTo(w * 0.05f, w * 0.6f, w * 0.3f, w * 0.45f, w * 0.5f, 0f)
            p.close()
        }
        "crown" -> poly(p, 0f, 0.85f, 0f, 0.25f, 0.25f, 0.5f, 0.5f, 0.1f, 0.75f, 0.5f, 1f, 0.25f, 1f, 0.85f)
        "shield" -> poly(p, 0.5f, 0f, 0.95f, 0.15f, 0.9f, 0.55f, 0.5f, 1f, 0.1f, 0.55f, 0.05f, 0.15f)
        "bolt" -> poly(p, 0.6f, 0f, 0.2f, 0.55f, 0.48f, 0.55f, 0.38f, 1f, 0.8f, 0.4f, 0.52f, 0.4f)
        "gem" -> poly(p, 0.2f, 0.2f, 0.8f, 0.2f, 1f, 0.42f, 0.5f, 0.95f, 0f, 0.42f)
        "rocket" -> poly(p, 0.5f, 0f, 0.75f, 0.4f, 0.75f, 0.75f, 0.5f, 0.95f, 0.25f, 0.75f, 0.25f, 0.4f)
        else -> return null
    }
    return p
}

@Composable
fun VerifiedBadge(size: Dp) {
    Canvas(Modifier.size(size)) {
        val w = this.size.width; val c = w / 2f
        val p = Path()
        // 32 vertices 11.25° apart, starting at the top, alternate between radii 0.98c and 0.84c
        // to form 16 scallops; c is half the canvas width in pixels.
        for (k in 0 until 32) {
            val r = (if (k % 2 == 0) 0.98f else 0.84f) * c
            val a = Math.toRadians(k * 180.0 / 16.0 - 90.0)
            val x = (r * Math.cos(a)).toFloat() + c; val y = (r * Math.sin(a)).toFloat() + c
            if (k == 0) p.moveTo(x, y) else p.lineTo(x, y)
        }
        p.close(); drawPath(p, Color(0xFF3F9DFB))
        // The check mark is an open polyline that is stroked, not filled, at 11% of the badge
        // width with rounded ends and joins.
        val ck = Path(); ck.moveTo(w * 0.32f, w * 0.51f); ck.lineTo(w * 0.45f, w * 0.64f); ck.lineTo(w * 0.69f, w * 0.38f)
        drawPath(ck, Color.White, style = Stroke(width = w * 0.11f, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

@Composable
fun NickText(name: String, fx: Fx?, fontSize: TextUnit = 16.sp, color: Color = textMain, weight: FontWeight = FontWeight.SemiBold, modifier: Modifier = Modifier) {
    // fx.c goes to parseHex together with color only when fx.c is non-blank; otherwise the passed
    // color is used as is.
    val tcolor = if (fx != null && fx.c.isNotBlank()) parseHex(fx.c, color) else color
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // Glow needs both fx.glow and a non-blank fx.c. It reuses the name color at 0.9 alpha with
        // a 16px blur and no offset.
        Text(name, color = tcolor, fontSize = fontSize, fontWeight = weight, overflow = TextOverflow.Ellipsis, maxLines = 1,
            style = TextStyle(shadow = if (fx != null && fx.glow && fx.c.isNotBlank())
                Shadow(tcolor.copy(alpha = 0.9f), Offset.Zero, 16f) else null))
        if (fx != null && fx.ic.isNotBlank()) {
            Spacer(Modifier.size(4.dp))
            // The icon box follows the font size, so 16.sp gives a 15.2dp square; an unrecognised
            // fx.ic leaves the box empty.
            Canvas(Modifier.size((fontSize.value * 0.95f).dp)) {
                nickIconPath(fx.ic, size.width)?.let { drawPath(it, tcolor) }
            }
        }
    }
}

@Composable
fun RoleTag(role: Role?) {
    // Renders nothing when there is no role, or when both t and short are blank.
    if (role == null || (role.t.isBlank() && role.short.isBlank())) return
    val isAdmin = role.t == "admin"
    // Admin shows its label or the fixed fallback. Other roles prefer short and then label, so a
    // blank short and label leave only the badge, if any.
    val txt = if (isAdmin) role.label.ifBlank { "админ" } else role.short.ifBlank { role.label }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The badge appears for admin even when verified is false.
        if (isAdmin || role.verified) { Spacer(Modifier.size(4.dp)); VerifiedBadge(15.dp) }
        if (txt.isNotBlank()) {
            // Example: t = "bot", short = "", label = "Bot" shows Bot in purple on a pill of the
            // same color at 16% alpha.
            val col = when (role.t) { "admin" -> warn; "cof" -> Color(0xFFFFC95C); "bot" -> Color(0xFFB388FF); else -> sky }
            Spacer(Modifier.size(6.dp))
            Text(txt, color = col, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                modifier = Modifier.background(col.copy(alpha = 0.16f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 6.dp, vertical = 1.dp))
        }
    }
}

@Composable
fun NameRow(name: String, fx: Fx?, role: Role?, worn: Worn?, fontSize: TextUnit = 16.sp, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        NickText(name, fx, fontSize)
        // The worn icon is sized at 1.2× the font, for example 19.2dp at 16.sp, and sits between
        // the name and the role tag.
        if (worn != null) { Spacer(Modifier.size(4.dp)); WornIcon(worn, (fontSize.value * 1.2f).dp) }
        RoleTag(role)
    }
}

@Composable
fun WornIcon(worn: Worn, size: Dp) {
    // Passes worn.gid and worn.raw unchanged to GiftSvg.Small at the given size.
    GiftSvg.Small(worn.gid, worn.raw, size)
}

/** Time today, "вчера" for yesterday, day and month this year, full date otherwise. */
fun fmtTime(ts: Long): String {
    // ts is in seconds; zero or negative values give an empty string.
    if (ts <= 0) return ""
    val d = Date(ts * 1000); val now = Calendar.getInstance(); val c = Calendar.getInstance().apply { time = d }
    return when {
        // Each of the first three branches requires the same year, so the day-of-year checks only
        // compare dates within one calendar year.
        now.get(Calendar.YEAR) == c.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR) ->
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(d)
        now.get(Calendar.YEAR) == c.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) - c.get(Calendar.DAY_OF_YEAR) == 1 -> "вчера"
        now.get(Calendar.YEAR) == c.get(Calendar.YEAR) -> SimpleDateFormat("d MMM", Locale("ru")).format(d)
        else -> SimpleDateFormat("dd.MM.yy", Locale.getDefault()).format(d)
    }
}

/**
 * Uses the same seconds-to-milliseconds conversion as fmtTime and always formats as 24-hour HH:mm
 * in the default locale.
 */
fun fmtClock(ts: Long) = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ts * 1000))

fun dayLabel(ts: Long): String {
    val d = Date(ts * 1000); val now = Calendar.getInstance(); val c = Calendar.getInstance().apply { time = d }
    // Day distance counts each year of difference as 366 days. For example, day 64 now and day 63
    // for ts in the same year give 1, "Вчера". A future ts gives a negative diff that falls
    // through to the date formats.
    val diff = (now.get(Calendar.YEAR) - c.get(Calendar.YEAR)) * 366 + now.get(Calendar.DAY_OF_YEAR) - c.get(Calendar.DAY_OF_YEAR)
    return when {
        diff == 0 -> "Сегодня"
        diff == 1 -> "Вчера"
        // Same-year dates use the day and full month name in Russian; dates from other years add
        // the four-digit year.
        now.get(Calendar.YEAR) == c.get(Calendar.YEAR) -> SimpleDateFormat("d MMMM", Locale("ru")).format(d)
        else -> SimpleDateFormat("d MMMM yyyy", Locale("ru")).format(d)
    }
}
