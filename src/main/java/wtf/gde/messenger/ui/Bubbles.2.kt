package wtf.gde.messenger.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.sp
import wtf.gde.messenger.Ent

// Message text with tappable spoilers, links and mentions
@Composable
fun MsgText(text:String, ents:List<Ent> = emptyList(), onDouble:()->Unit={}, onLong:()->Unit) {
  val uri = LocalUriHandler.current
  // spoiler reveal state, reset when the text changes
  var shown by remember(text){ mutableStateOf(false) }
  // Rebuilt on each recomposition with the current reveal flag.
  val a = styled(text, ents, shown)
  // Filled by onTextLayout. Until the first layout it stays null and taps do nothing.
  var layout by remember{ mutableStateOf<TextLayoutResult?>(null) }
  Text(a,
    // double-tap and long-press go to the callbacks; a single tap hit-tests the laid-out
    // text (layout.getOffsetForPosition + a.getStringAnnotations) for a spoiler, link or mention
    Modifier.pointerInput(text){ detectTapGestures(
      onDoubleTap={ onDouble() }, onLongPress={ onLong() },
      onTap={ pos -> layout?.let{ val off = it.getOffsetForPosition(pos)
        // A spoiler wins over a link or mention at the same offset, so tapping a spoiler that also
        // holds a link only toggles its reveal.
        val sp = a.getStringAnnotations("SP", off, off).firstOrNull()
        val url = a.getStringAnnotations("URL", off, off).firstOrNull()
        val mn = a.getStringAnnotations("MN", off, off).firstOrNull()
        if (sp != null) { shown = !shown }
        else if (url != null) { try{ uri.openUri(url.item) }catch(_:Exception){} }
        else if (mn != null) { MentionRouter.open(mn.item) } } }) },
    color = TextMain, fontSize = 16.sp, lineHeight = 21.sp,
    onTextLayout = { layout = it },
    style = TextStyle(lineBreak = LineBreak.Simple, hyphens = Hyphens.None))
}
