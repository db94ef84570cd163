package wtf.gde.messenger.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import wtf.gde.messenger.Ent

private val URL_RE = Regex("""https?://[^\s<>"'«»]+""")
private val MN_RE = Regex("""@([A-Za-zА-Яа-яЁё0-9_\-]{2,20})""")

private fun styled(text: String, ents: List<Ent> = emptyList(), reveal: Boolean = false): AnnotatedString {
    val b = AnnotatedString.Builder()
    // Entities with an empty span or offsets outside the text are dropped, so the addStyle calls
    // below never get an invalid range.
    val ok = ents.filter { it.l > 0 && it.o >= 0 && it.o + it.l <= text.length }
    // Ranges of code, spoiler and link entities where links and mentions are not auto-detected
    val skip = ok.filter { it.t == "c" || it.t == "pre" || it.t == "sp" || it.t == "a" }
        .map { it.o to (it.o + it.l) }
    fun inSkip(i: Int) = skip.any { i >= it.first && i < it.second }

    data class Mk(val a: Int, val b: Int, val kind: String)
    val marks = mutableListOf<Mk>()
    for (m in URL_RE.findAll(text)) if (!inSkip(m.range.first)) {
        val u = m.value.trimEnd('.', ',', '!', '?', ';', ':', ')', '»')
        marks += Mk(m.range.first, m.range.first + u.length, "U")
    }
    for (m in MN_RE.findAll(text)) if (!inSkip(m.range.first))
        if (marks.none { m.range.first >= it.a && m.range.first < it.b })
            marks += Mk(m.range.first, m.range.last + 1, "M")
    marks.sortBy { it.a }
    var pos = 0
    for (k in marks) {
        // A mark that overlaps the previous one is dropped.
        if (k.a < pos) continue
        b.append(text.substring(pos, k.a))
        if (k.kind == "U") {
            b.pushStringAnnotation("URL", text.substring(k.a, k.b))
            b.pushStyle(SpanStyle(color = sky, textDecoration = TextDecoration.Underline))
            b.append(text.substring(k.a, k.b)); b.pop(); b.pop()
        } else {
            // The mention annotation holds the name without the leading '@'.
            b.pushStringAnnotation("MN", text.substring(k.a + 1, k.b))
            b.pushStyle(SpanStyle(color = sky, fontWeight = FontWeight.SemiBold))
            b.append(text.substring(k.a, k.b)); b.pop(); b.pop()
        }
        pos = k.b
    }
    b.append(text.substring(pos))

    // These offsets index the built string directly, because the loop above appends every
    // character of the text, in order and unchanged.
    for (e in ok) {
        val a = e.o; val c = e.o + e.l
        when (e.t) {
            "b" -> b.addStyle(SpanStyle(fontWeight = FontWeight.Bold), a, c)
            "i" -> b.addStyle(SpanStyle(fontStyle = FontStyle.Italic), a, c)
            "u" -> b.addStyle(SpanStyle(textDecoration = TextDecoration.Underline), a, c)
            "s" -> b.addStyle(SpanStyle(textDecoration = TextDecoration.LineThrough), a, c)
            "c", "pre" -> b.addStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = Color.White.copy(alpha = 0.12f)), a, c)
            "sp" -> {
                b.addStringAnnotation("SP", "1", a, c)
                b.addStyle(
                    if (reveal) SpanStyle(background = Color.White.copy(alpha = 0.10f))
                    else SpanStyle(color = muted, background = muted), a, c)
            }
            "q" -> b.addStyle(SpanStyle(color = muted, fontStyle = FontStyle.Italic), a, c)
            "a" -> if (e.u.isNotBlank()) {
                b.addStringAnnotation("URL", e.u, a, c)
                b.addStyle(SpanStyle(color = sky, textDecoration = TextDecoration.Underline), a, c)
            }
        }
    }
    return b.toAnnotatedString()
}
