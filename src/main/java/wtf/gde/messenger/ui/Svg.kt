/*
 * Compose helpers that turn SVG markup and downloaded image bytes into bitmaps, and build icons,
 * stickers and avatars from them. SvgBox is the core: it asks SvgCache for a bitmap keyed by a
 * caller string plus pixel size, and Ico, StickerView and GlyphAvatar all feed markup into it.
 * RemoteImage fetches bytes through Net on the IO dispatcher, decodes them, stores the result in
 * ImgCache and swaps it into Compose state. Avatar stacks a remote image over a gradient circle
 * with an initial letter.
 */
package wtf.gde.messenger.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import wtf.gde.messenger.Net

/**
 * Any parse failure, such as a malformed string, returns the fallback instead of throwing.
 */
fun parseHex(hex: String, fallback: Color = Blue): Color =
    try { Color(android.graphics.Color.parseColor(hex)) } catch (e: Exception) { fallback }

// "#RRGGBB" form of the color; alpha is dropped.
fun Color.hex(): String {
    // Channels are scaled by 255 and truncated, so 0.5 becomes 127.
    val argb = android.graphics.Color.argb((alpha * 255).toInt(), (red * 255).toInt(), (green * 255).toInt(), (blue * 255).toInt())
    // Masking keeps only the low 24 bits, e.g. opaque red 0xFFFF0000 formats as "#FF0000".
    return "#%06X".format(argb and 0xFFFFFF)
}

@Composable
fun SvgBox(key: String, svg: String, size: Dp, modifier: Modifier = Modifier) {
    // Keying on pixels rather than Dp gives each screen density its own cached render.
    val px = with(LocalDensity.current) { size.roundToPx() }
    // Rendered bitmaps are cached per key and pixel size.
    val bmp = remember(key, px) { SvgCache.render("$key|$px", svg, px, px) }
    // An empty Box of the same size keeps the layout stable when rendering yields nothing.
    if (bmp != null) Image(bitmap = bmp.asImageBitmap(), contentDescription = null, modifier = modifier.size(size), contentScale = ContentScale.Fit)
    else Box(modifier.size(size))
}

@Composable
fun Ico(name: String, size: Dp = 22.dp, color: Color = TextMain, modifier: Modifier = Modifier) {
    val raw = SvgStore.icons[name]
    // Unknown icon names take up the requested space but draw nothing.
    if (raw == null) { Box(modifier.size(size)); return }
    val hx = color.hex()
    // The tint is baked into the markup, so the hex goes into the key and each color is rendered
    // and cached separately.
    SvgBox("ic:$name:$hx", raw.replace("currentColor", hx), size, modifier)
}

/** A placeholder icon with the word of what its button does: the placeholder shapes alone don't tell buttons apart. */
@Composable
fun IcoWord(name: String, word: String, size: Dp, color: Color) = Row(verticalAlignment = Alignment.CenterVertically) {
    Ico(name, size, color)
    Text(word, Modifier.padding(start = 6.dp), color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

@Composable fun StickerView(svg: String, id: String, size: Dp) = SvgBox("stk:$id", svg, size)

@Composable
fun RemoteImage(path: String, modifier: Modifier, scale: ContentScale = ContentScale.Crop, sample: Int = 1, onReady: (() -> Unit)? = null) {
    // Starting from the cache shows a stored image on first composition; remember(path) resets the
    // state when the path changes.
    val bmp = remember(path) { mutableStateOf(ImgCache.get(path)) }
    LaunchedEffect(path) {
        if (bmp.value == null) {
            val b = kotlinx.coroutines.withContext(Dispatchers.IO) {
                Net.bytes(path)?.let { raw ->
                    val w = BitmapFactory.Options().apply { inSampleSize = sample }
                    BitmapFactory.decodeByteArray(raw, 0, raw.size, w)
                }
            }
            // A failed fetch or decode leaves the value null, so nothing is drawn until the effect
            // runs again.
            if (b != null) { ImgCache.put(path, b); bmp.value = b }
        }
    }
    bmp.value?.let { Image(bitmap = it.asImageBitmap(), contentDescription = null, modifier = modifier, contentScale = scale) }
}

@Composable
fun Avatar(pub: String, ver: String, name: String, size: Dp, online: Boolean = false) {
    Box(Modifier.size(size)) {
        Box(Modifier.size(size).clip(CircleShape).background(Brush.linearGradient(listOf(Color(0xFF1A5FD0), Color(0xFF282828))), CircleShape).border(1.dp, Line2, CircleShape), contentAlignment = Alignment.Center) {
            // The letter sits underneath, so the image covers it once loaded; a blank name shows
            // "?".
            val letter = name.trim().take(1).uppercase().ifBlank { "?" }
            Text(letter, color = Color.White, fontSize = (size.value * 0.38f).sp, fontWeight = FontWeight.ExtraBold)
            if (ver.isNotBlank() && pub.isNotBlank()) {
                // Both values are URL-encoded so characters like '&' or '/' cannot break the path
                // or query.
                val ap = "/api/mod/avatar/" + URLEncoder.encode(pub, "UTF-8") + "?v=" + URLEncoder.encode(ver, "UTF-8")
                RemoteImage(ap, Modifier.size(size).clip(CircleShape), sample = if (size > 80.dp) 1 else 2)
            }
        }
        if (online) {
            // The dot is 27% of the avatar, e.g. 10.8dp on 40dp, placed in the outer Box so the
            // circle clip doesn't cut it.
            Box(Modifier.size(size * 0.27f).align(Alignment.BottomEnd).background(Green, CircleShape).border(2.dp, Void, CircleShape))
        }
    }
}

@Composable
fun GlyphAvatar(icon: String, size: Dp, a: Color, b: Color) {
    Box(Modifier.size(size).clip(CircleShape).background(Brush.linearGradient(listOf(a, b)), CircleShape), contentAlignment = Alignment.Center) {
        // The glyph fills half the circle and is always tinted white.
        Ico(icon, size * 0.5f, Color.White)
    }
}
