/*
 * Shows a full-screen dialog that lets the user position a photo under a circular mask and hand
 * the result on as bytes. loadOriented decodes the picture from its Uri off the main thread,
 * downsampled and turned upright, and stores it in state. Drags feed scale and offset state
 * through detectAvatarGestures, and the zoom slider feeds scale. The Canvas redraws from that state,
 * clamping the offset so the photo always covers the square. "Готово" passes the same state to
 * finishAvatarCrop on the composition's coroutine scope.
 */
package wtf.gde.messenger.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Снимок Uri картинки с учётом EXIF-поворота, даунсэмпл до [maxSide]. null — не читается. */
fun loadOriented(ctx: Context, uri: Uri, maxSide: Int): Bitmap? = runCatching {
    // The first pass reads only the header, so outWidth and outHeight are known without allocating
    // pixels. If that read fails they stay negative, the loop below never runs and the sample
    // stays 1.
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    (ctx.contentResolver.openInputStream(uri) ?: return@runCatching null).use { BitmapFactory.decodeStream(it, null, opts) }
    var sample = 1
    // The sample doubles until both sides fit. For a 4000x3000 photo with maxSide 2048, 4000 >
    // 2048 gives sample 2, and 2000 and 1500 both fit, so it stops there.
    while (opts.outWidth / sample > maxSide || opts.outHeight / sample > maxSide) sample *= 2
    // A second stream is opened because the first one was consumed by the header read.
    val src = ctx.contentResolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: return@runCatching null
    // A third stream is read just for the EXIF tag. Any failure here falls back to 0°, so an
    // unreadable tag still yields the unrotated bitmap.
    val angle = runCatching {
        ctx.contentResolver.openInputStream(uri)?.use {
            when (ExifInterface(it).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL,
            )) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } ?: 0f
    }.getOrDefault(0f)
    // With angle 0 the decoded bitmap is returned as is. Otherwise a rotated copy is built with
    // filtering, and for 90° and 270° its width and height are swapped.
    if (angle == 0f) src
    else Bitmap.createBitmap(src, 0, 0, src.width, src.height, Matrix().apply { postRotate(angle) }, true)
}.getOrNull()

/**
 * Кропер аватарки: фото под круглой маской, жесты двигают/масштабят, ползунок зума.
 * Результат уходит в [onDone].
 */
@Composable
fun AvatarCrop(uri: Uri, onCancel: () -> Unit, onDone: (ByteArray) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // These states are keyed on uri, so picking a different photo resets the bitmap, error flag,
    // zoom and offset. busy is not keyed and carries over.
    val bmp = remember(uri) { mutableStateOf<Bitmap?>(null) }
    val failed = remember(uri) { mutableStateOf(false) }
    val scale = remember(uri) { mutableStateOf(1f) }
    val ox = remember(uri) { mutableStateOf(0f) }
    val oy = remember(uri) { mutableStateOf(0f) }
    val busy = remember { mutableStateOf(false) }

    // Decoding runs on the IO dispatcher, and the effect restarts if uri changes. A null result
    // switches the placeholder text to the error message instead of leaving it on loading.
    LaunchedEffect(uri) {
        val b = withContext(Dispatchers.IO) { loadOriented(ctx, uri, 2048) }
        if (b == null) failed.value = true else bmp.value = b
    }

    val navB = LocalNavBottom.current
    Dialog(onDismissRequest = onCancel, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier
                .fillMaxSize()
                .background(Void)
                .statusBarsPadding()
                .padding(bottom = navB + 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Область фото",
                color = TextMain, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 18.dp),
            )
            Text(
                "Двигай фото и меняй масштаб",
                color = Muted, fontSize = 14.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
            // Weighted spacers above and below the crop area take the leftover height equally and
            // centre it vertically.
            Spacer(Modifier.weight(1f))
            Box(
                Modifier.size(300.dp).clip(RoundedCornerShape(8.dp)).background(Card2),
                contentAlignment = Alignment.Center,
            ) {
                val b = bmp.value
                if (b != null) {
                    val img = remember(b) { b.asImageBitmap() }
                    Canvas(
                        modifier = Modifier
                            .fillMaxSize()
                            .pointerInput(b) {
                                // The key b restarts the gesture handler when a new bitmap
                                // arrives. It receives the same state objects the drawing reads.
                                detectAvatarGestures(b, scale, ox, oy)
                            },
                    ) {
                        // The canvas is square at 300dp, so its width serves as the viewport side.
                        val vp = size.width
                        // At scale 1 the shorter bitmap side exactly fills the viewport. For
                        // example, a 2000x1500 bitmap in a 900px viewport gives s = 0.6, w = 1200
                        // and h = 900.
                        val s = vp / minOf(b.width, b.height) * scale.value
                        val w = b.width * s
                        val h = b.height * s
                        // Half the overhang is the farthest the photo may shift before an edge
                        // shows. In the example mx = 150 and my = 0, so only horizontal movement
                        // is possible.
                        val mx = maxOf(0f, (w - vp) / 2f)
                        val my = maxOf(0f, (h - vp) / 2f)
                        // Clamping is applied only when drawing, so the stored ox and oy may lie
                        // outside this range.
                        val cx = ox.value.coerceIn(-mx, mx)
                        val cy = oy.value.coerceIn(-my, my)
                        drawImage(
                            img,
                            dstOffset = IntOffset(((vp - w) / 2f + cx).toInt(), ((vp - h) / 2f + cy).toInt()),
                            dstSize = IntSize(w.toInt(), h.toInt()),
                        )
                        // Дырка: картинка видна через прозрачный круг, остальное — тьма.
                        val hole = Path().apply {
                            // The oval is inset by 2px on each side so it matches the white ring
                            // drawn below.
                            addOval(Rect(Offset(2f, 2f), Size(vp - 4f, vp - 4f)))
                        }
                        // Difference clipping paints the translucent dark layer everywhere except
                        // inside the circle.
                        clipPath(hole, ClipOp.Difference) {
                            drawRect(Color(0xB3000000))
                        }
                        // The radius vp/2 - 2 traces the edge of the hole.
                        drawCircle(Color.White, radius = vp / 2f - 2f, style = Stroke(width = 2.dp.toPx()))
                    }
                } else {
                    Text(
                        if (failed.value) "Не удалось прочитать фото" else "Загрузка…",
                        color = Muted, fontSize = 14.sp, textAlign = TextAlign.Center,
                    )
                }
            }
            Spacer(Modifier.height(18.dp))
            // The range 1..6 keeps the shorter side at least as large as the viewport. The factor
            // is multiplied into s in the canvas.
            Slider(
                value = scale.value,
                onValueChange = { scale.value = it },
                valueRange = 1f..6f,
                colors = SliderDefaults.colors(thumbColor = Blue, activeTrackColor = Blue),
                modifier = Modifier.padding(horizontal = 40.dp),
            )
            Spacer(Modifier.weight(1f))
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    Modifier.weight(1f).height(50.dp).clip(RoundedCornerShape(50)).background(Card2).clickable { onCancel() },
                    contentAlignment = Alignment.Center,
                ) { Text("Отмена", color = TextMain, fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
                // The button is disabled until a bitmap exists, and again while an export is
                // running.
                val ready = bmp.value != null && !busy.value
                Box(
                    Modifier.weight(1f).height(50.dp).clip(RoundedCornerShape(50))
                        .background(if (ready) Blue else Card2)
                        .clickable(enabled = ready) {
                            val b = bmp.value ?: return@clickable
                            // busy is set before launching so the button turns inactive at once.
                            // The flag is passed to finishAvatarCrop together with the crop state.
                            busy.value = true
                            scope.launch { finishAvatarCrop(ctx, b, scale, ox, oy, busy, onDone) }
                        },
                    contentAlignment = Alignment.Center,
                ) { Text("Готово", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
            }
        }
    }
}
