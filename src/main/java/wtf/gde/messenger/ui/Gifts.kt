/*
 * Renders gift pictures in Compose and turns CSS-style filter strings into color matrices. GiftArt
 * shows a snapshot from GiftSnap.map when one exists; otherwise it rasterizes the GiftStore SVG
 * definition through SvgCache. The filter string picks the path: "v:<id>" selects a snapshot
 * variant with no color filter, "rainbow" animates the hue, and anything else is parsed as CSS
 * filter functions. GiftSnapHost keeps a hidden WebView that is rebuilt whenever GiftSnap.rev
 * changes. Gift3D drives a visible WebView by holding a setGift() call in a G3State.
 */
package wtf.gde.messenger.ui

import android.webkit.WebView
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONObject
import wtf.gde.messenger.Worn
import wtf.gde.messenger.i
import wtf.gde.messenger.o
import wtf.gde.messenger.s

/**
 * Builds a 5x5 identity matrix in row-major order; the diagonal sits at every sixth index (0, 6,
 * 12, 18, 24) because each row is 5 wide.
 */
private fun ident() = FloatArray(25).also { for (i in 0 until 5) it[i * 6] = 1f }

/**
 * Multiplies two row-major 5x5 matrices as aP·bP, so when a color vector is multiplied on the
 * right, bP is applied first and aP second.
 */
private fun mul5(aP: FloatArray, bP: FloatArray): FloatArray {
    val out = FloatArray(25)
    for (i in 0 until 5) for (j in 0 until 5) {
        var s = 0f
        for (k in 0 until 5) s += aP[i * 5 + k] * bP[k * 5 + j]
        out[i * 5 + j] = s
    }
    return out
}

/**
 * Puts a 3x3 RGB mix into the top-left of an identity matrix and writes off into the translation
 * column of the R, G and B rows; that offset is on the 0..255 scale that Android's ColorMatrix
 * uses. The alpha row stays identity.
 */
private fun rgb(m: Array<FloatArray>, off: Float = 0f): FloatArray {
    val r = ident()
    for (i in 0 until 3) { for (j in 0 until 3) r[i * 5 + j] = m[i][j]; r[i * 5 + 4] = off }
    return r
}

/**
 * Builds a hue-rotation matrix around the .213/.715/.072 luminance weights. At 0° (c=1, s=0) each
 * row reduces to identity, for example .213+.787=1 and .715−.715=0.
 */
private fun hueM(deg: Float): FloatArray {
    val a = (deg.toDouble() * PI / 180.0).toFloat(); val c = cos(a); val s = sin(a)
    return rgb(arrayOf(
        floatArrayOf(.213f + .787f * c - .213f * s, .715f - .715f * c - .715f * s, .072f - .072f * c + .928f * s),
        floatArrayOf(.213f - .213f * c + .143f * s, .285f * c + .715f + .140f * s, .072f - .072f * c - .283f * s),
        floatArrayOf(.213f - .213f * c - .787f * s, .715f - .715f * c + .715f * s, .928f * c + .072f + .072f * s)))
}

/**
 * Scans for name(value) pairs such as "brightness(1.2) hue-rotate(90deg)", composes the recognised
 * ones in order, and returns null when none matched and hueExtra is 0.
 */
internal fun filterMatrix(css: String, hueExtra: Float = 0f): FloatArray? {
    var acc = ident(); var any = false
    val re = Regex("([a-z-]+)\\(([^)]*)\\)")
    for (m in re.findAll(css)) {
        val name = m.groupValues[1]
        // A trailing "deg" is stripped. A value that still fails to parse, such as "50%", skips
        // that function completely instead of failing the whole string.
        val raw = m.groupValues[2].trim().removeSuffix("deg").toFloatOrNull() ?: continue
        val v = raw
        // For contrast, the offset (0.5−0.5v)·255 keeps mid-gray fixed: with v=2 the offset is
        // −127.5, and 127.5·2−127.5 = 127.5.
        val f = when (name) {
            "brightness" -> rgb(arrayOf(floatArrayOf(v, 0f, 0f), floatArrayOf(0f, v, 0f), floatArrayOf(0f, 0f, v)))
            "contrast" -> rgb(arrayOf(floatArrayOf(v, 0f, 0f), floatArrayOf(0f, v, 0f), floatArrayOf(0f, 0f, v)), (.5f - .5f * v) * 255f)
            "saturate" -> rgb(arrayOf(
                floatArrayOf(.213f + .787f * v, .715f - .715f * v, .072f - .072f * v),
                floatArrayOf(.213f - .213f * v, .715f + .285f * v, .072f - .072f * v),
                floatArrayOf(.213f - .213f * v, .715f - .715f * v, .072f + .928f * v)))
            "grayscale" -> { val k = 1f - v.coerceIn(0f, 1f)
                // k is the remaining color fraction after clamping: grayscale(1) gives k=0, so
                // every row becomes the luminance weights, and grayscale(0) gives identity.
                rgb(arrayOf(
                    floatArrayOf(.2126f + .7874f * k, .7152f - .7152f * k, .0722f - .0722f * k),
                    floatArrayOf(.2126f - .2126f * k, .7152f + .2848f * k, .0722f - .0722f * k),
                    floatArrayOf(.2126f - .2126f * k, .7152f - .7152f * k, .0722f + .9278f * k))) }
            "hue-rotate" -> hueM(v)
            else -> continue
        }
        // Left-multiplying by f makes each new function act after the ones before it, which keeps
        // the left-to-right order of the CSS string.
        acc = mul5(f, acc); any = true
    }
    // The extra hue rotation is applied last, after every parsed function, and also counts as a
    // match on its own.
    if (hueExtra != 0f) { acc = mul5(hueM(hueExtra), acc); any = true }
    if (!any) return null
    // Keeps the first four rows (20 entries), which is the 4x5 layout ColorMatrix takes; the fifth
    // row of the 5x5 form is dropped.
    return FloatArray(20) { acc[it] }
}

/**
 * "rainbow" spins the hue from 0 to 360 over 5000 ms and then restarts, rebuilding the matrix each
 * frame. At exactly 0° filterMatrix returns null, so that frame has no filter. Other strings are
 * parsed once per distinct css value through remember.
 */
@Composable
private fun giftFilter(css: String): ColorFilter? {
    if (css == "rainbow") {
        val t = rememberInfiniteTransition(label = "rb")
        val h by t.animateFloat(0f, 360f, infiniteRepeatable(tween(5000, easing = LinearEasing), RepeatMode.Restart), label = "h")
        val m = filterMatrix("", h) ?: return null
        return ColorFilter.colorMatrix(ColorMatrix(m))
    }
    // Blank strings and "none" skip parsing and give no filter.
    if (css.isBlank() || css == "none") return null
    return remember(css) { filterMatrix(css)?.let { ColorFilter.colorMatrix(ColorMatrix(it)) } }
}

@Composable
fun GiftSnapHost() {
    // With no gifts in GiftStore.order, no host WebView is created.
    if (GiftStore.order.isEmpty()) return
    val rev = GiftSnap.rev
    // Changing GiftSnap.rev discards the previous AndroidView, which runs its onRelease, and
    // builds a fresh WebView that receives the new rev.
    key(rev) {
        // The view is 8dp and almost fully transparent, so the page can run without being seen.
        // onRelease clears GiftSnap.web and ready only while they still point at this view, so a
        // newer view that has already registered keeps its state.
        AndroidView(
            modifier = Modifier.size(8.dp).alpha(0.01f),
            factory = { c ->
                WebView(c).apply {
                    setBackgroundColor(0); settings.javaScriptEnabled = true
                    settings.allowFileAccess = false; settings.allowContentAccess = false
                    webViewClient = GiftSnapHostWebViewClient(rev)
                    loadDataWithBaseURL("https://chat.messenger.example/", GiftStore.htmlFor(c), "text/html", "utf-8", null)
                    // Only the host built for rev 0 calls GiftStore.sync().
                    if (rev == 0) GiftStore.sync()
                }
            },
            onRelease = { v ->
                if (GiftSnap.web === v) { GiftSnap.web = null; GiftSnap.ready = false }
                v.stopLoading(); v.destroy()
            })
    }
}

@Composable
fun GiftArt(gid: String, size: Dp, filter: String = "none", modifier: Modifier = Modifier) {
    // A "v:" prefix names a snapshot variant; the snapshot lookup key then becomes "gid:variant",
    // and no color filter is applied.
    val vId = if (filter.startsWith("v:")) filter.substring(2) else ""
    // Asks GiftStore for the gift again each time gid changes.
    LaunchedEffect(gid) { GiftStore.need(gid) }
    if (vId.isNotEmpty()) LaunchedEffect(gid, vId) { GiftSnap.need(gid, vId) }
    val snap = GiftSnap.map[if (vId.isEmpty()) gid else "$gid:$vId"]
    if (snap != null) {
        Image(snap, null, modifier.size(size), contentScale = ContentScale.Fit,
            colorFilter = if (vId.isEmpty()) giftFilter(filter) else null)
        return
    }
    // Falls back to the "star" definition, then to an empty box of the same size, so the layout
    // does not shift.
    val d = GiftStore.defs[gid] ?: GiftStore.defs["star"] ?: run { Box(modifier.size(size)); return }
    val px = LocalDensity.current.run { size.roundToPx() }
    // The bitmap is rendered at the exact pixel size and is re-rendered only when the definition
    // id or the pixel size changes.
    val bmp = remember(d.id, px) { SvgCache.render("gift:${d.id}|$px", d.svg, px, px) }
    if (bmp == null) { Box(modifier.size(size)); return }
    val img = remember(bmp) { bmp.asImageBitmap() }
    Image(img, null, modifier.size(size), contentScale = ContentScale.Fit,
        colorFilter = if (vId.isEmpty()) giftFilter(filter) else null)
}

/**
 * Measures the child 2·pad wider than the incoming max width, reports only that max width, and
 * shifts the child left by pad so it overflows both sides equally. Example: maxWidth 300px with
 * pad = 32px gives e=64, so the child is 364px wide and placed at −32.
 */
fun Modifier.bleed(pad: Dp): Modifier = this.layout { m, c ->
    val e = pad.roundToPx() * 2
    val p = m.measure(c.copy(minWidth = c.maxWidth + e, maxWidth = c.maxWidth + e))
    layout(c.maxWidth, p.height) { p.placeRelative(-e / 2, 0) }
}

// Backdrop of a worn unique gift with a soft vertical fade; topFade also fades out the top edge.
@Composable
fun WornBackdrop(worn: Worn?, modifier: Modifier = Modifier, topFade: Boolean = false) {
    // Draws nothing unless the worn item's raw JSON holds a "u" object.
    val u = worn?.raw?.o("u") ?: return
    val bd = u.o("bd"); val sym = u.o("sym")
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // The backdrop is a square whose side is the larger of the two bounds, so it covers the
        // whole box.
        val side = if (maxWidth > maxHeight) maxWidth else maxHeight
        Box(
            Modifier.fillMaxSize().alpha(0.9f)
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawWithContent {
                    // Offscreen compositing is needed so the DstIn gradient masks only this
                    // layer's pixels. The mask keeps content where the brush is opaque and fades
                    // it where the brush is transparent.
                    drawContent()
                    drawRect(
                        brush = if (topFade) Brush.verticalGradient(0f to Color.Transparent, 0.22f to Color.Black, 0.58f to Color.Black, 1f to Color.Transparent)
                        else Brush.verticalGradient(0f to Color.Black, 0.55f to Color.Black, 1f to Color.Transparent),
                        blendMode = BlendMode.DstIn)
                },
            contentAlignment = Alignment.TopCenter) {
            GiftBackdrop(bd?.s("id").orEmpty(), bd?.s("c1") ?: "#3a4d8f",
                bd?.s("c2") ?: "#0b1030", sym?.s("id").orEmpty(), side)
        }
    }
}

// 32-bit FNV-1a hash.
internal fun gHash(s: String): Int { var h = 0x811c9dc5.toInt(); for (c in s) { h = h xor c.code; h *= 0x01000193 }; return h }
/**
 * Formatting with Locale.US always uses '.' as the decimal separator, whatever the device locale.
 */
internal fun f1(v: Double): String = String.format(java.util.Locale.US, "%.1f", v)
internal fun f2(v: Double): String = String.format(java.util.Locale.US, "%.2f", v)

// Rasterizes the backdrop SVG, cached by backdrop, colors, symbol and pixel size.
@Composable
fun GiftBackdrop(bdId: String, c1: String, c2: String, symId: String, size: Dp, modifier: Modifier = Modifier) {
    val px = LocalDensity.current.run { size.roundToPx() }
    val key = "gbk:$bdId:$c1:$c2:$symId|$px"
    val bmp = remember(key) { SvgCache.render(key, GiftBack.svg(bdId, c1, c2, symId), px, px) }
    // If rendering fails, the box is filled with the second backdrop color instead.
    if (bmp == null) { Box(modifier.size(size).background(parseHex(c2))); return }
    val img = remember(bmp) { bmp.asImageBitmap() }
    Image(img, null, modifier.size(size), contentScale = ContentScale.Crop)
}

@Composable
fun GiftUnique(g: JSONObject, size: Dp, big: Boolean = false, showNo: Boolean = true) {
    val u = g.o("u")
    // A gift without "u" data is drawn as plain gift art with no backdrop or number.
    if (u == null) { GiftArt(g.s("gid"), size); return }
    val bd = u.o("bd"); val sym = u.o("sym"); val mod = u.o("model")
    Box(Modifier.size(size).clip(RoundedCornerShape(if (big) 30.dp else 20.dp)), contentAlignment = Alignment.Center) {
        GiftBackdrop(bd?.s("id").orEmpty(), bd?.s("c1") ?: "#3a4d8f",
            bd?.s("c2") ?: "#0b1030", sym?.s("id").orEmpty(), size)
        // The model's "f" value is passed on as the filter, so it may pick a "v:" snapshot
        // variant. The art is 66% of the box when big and 68% otherwise.
        GiftArt(g.s("gid"), size * if (big) 0.66f else 0.68f, mod?.s("f") ?: "none")
        // Font size is 9% of the size when big and 14% otherwise, with a floor of 9sp: 80dp gives
        // 11.2sp, while 50dp gives 7, which is raised to 9.
        if (showNo) Text("№" + u.i("n"), color = Color(0xE6FFFFFF),
            fontSize = (if (big) (size.value * 0.09f) else (size.value * 0.14f)).coerceAtLeast(9f).sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 8.dp, bottom = 6.dp))
    }
}

// 3D gift viewer in a WebView; the gift and its filter are handed to the page as a setGift() call.
@Composable
fun Gift3D(gid: String, filter: String, modifier: Modifier = Modifier, onFail: () -> Unit = {}) {
    // JSONObject.quote turns gid and filter into quoted JavaScript string literals.
    val js = "setGift(${JSONObject.quote(gid)},${JSONObject.quote(filter)})"
    AndroidView(
        modifier = modifier,
        factory = { c ->
            WebView(c).apply {
                val st = G3State()
                // The G3State is kept in the view's tag so that update can read and change it for
                // this particular WebView.
                tag = st
                setBackgroundColor(0)
                settings.javaScriptEnabled = true
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false
                // The client gets the same state object and the onFail callback.
                webViewClient = Gift3DWebViewClient(st, onFail)
                loadDataWithBaseURL("https://chat.messenger.example/", GiftStore.htmlFor(c), "text/html", "utf-8", null)
            }
        },
        update = { v ->
            val st = v.tag as G3State
            if (st.js != js) {
                st.js = js
                // The call is made only once the page is ready; before that it is only stored in
                // st.js, which the client can read through the shared state.
                if (st.ready) v.evaluateJavascript(js, null)
            }
        },
        onRelease = { v -> v.stopLoading(); v.destroy() }
    )
}
