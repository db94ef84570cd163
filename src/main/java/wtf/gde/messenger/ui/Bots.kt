package wtf.gde.messenger.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun BLabel(text: String) { Text(text, color = muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp)) }

fun copyText(ctx: Context, text: String) { val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager; cm.setPrimaryClip(ClipData.newPlainText("bot", text)) }

// Center-crops the image to a square, scales it down to at most 512px and encodes it as JPEG
internal fun botCrop(ctx: Context, uri: Uri): ByteArray? = try {
  val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
  // This pass reads only the dimensions. The stream is opened again for the pixel decode.
  ctx.contentResolver.openInputStream(uri)?.use { android.graphics.BitmapFactory.decodeStream(it, null, o) }
  // Doubles the sample size until both sides fit within 1400px, so the full decode stays small.
  // For example, 4000x3000 stops at s=4 and decodes at 1000x750. If the bounds pass failed, the
  // width is not positive and s stays 1.
  var s = 1; while (o.outWidth / s > 1400 || o.outHeight / s > 1400) s *= 2
  val o2 = BitmapFactory.Options().apply { inSampleSize = s }
  val src = ctx.contentResolver.openInputStream(uri)?.use { android.graphics.BitmapFactory.decodeStream(it, null, o2) } ?: return null
  val side = minOf(src.width, src.height)
  // Equal offsets on each side keep the centre. For example, 1000x750 crops from x=125.
  val sq = android.graphics.Bitmap.createBitmap(src, (src.width - side) / 2, (src.height - side) / 2, side, side)
  val fin = if (side > 512) android.graphics.Bitmap.createScaledBitmap(sq, 512, 512, true) else sq
  val bo = java.io.ByteArrayOutputStream(); fin.compress(android.graphics.Bitmap.CompressFormat.JPEG, 86, bo); bo.toByteArray()
} catch (t: Throwable) { null }

// "привет - поздороваться\n/старт — старт" -> [{c,d}]
private fun parseCmds(t: String): org.json.JSONArray {
  val out = org.json.JSONArray()
  for (raw in t.lines()) {
    var s = raw.trim(); if (s.isEmpty()) continue
    if (s.startsWith("/")) s = s.substring(1)
    // Splits at the first separator, so "/старт — старт" gives command "старт" and description
    // "старт".
    val idx = s.indexOfFirst { it == ' ' || it == '-' || it == '–' || it == '—' || it == ':' }
    val cmd = if (idx < 0) s else s.substring(0, idx)
    val desc = if (idx < 0) "" else s.substring(idx).trim(' ', '-', '–', '—', ':')
    // Lines that are only "/" or start with a separator give an empty command and are dropped.
    if (cmd.isNotEmpty()) out.put(org.json.JSONObject().put("c", cmd).put("d", desc))
  }
  return out
}
