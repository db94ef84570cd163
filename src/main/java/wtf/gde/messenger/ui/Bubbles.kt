/*
 * Renders chat messages in Compose. styled turns raw text and its Ent list into an
 * AnnotatedString: it auto-detects URLs and @mentions, styles them, and tags them, spoilers and
 * entity links with string annotations. MsgText shows that string and maps each tap back to an
 * annotation through the last text layout. MessageRow picks the content for m.kind, wraps it in a
 * bubble unless the kind is drawn bare, and adds swipe-to-reply, keyboard buttons, reactions and
 * the Meta line, while the smaller private composables each draw one part of the same Msg.
 */
package wtf.gde.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import wtf.gde.messenger.Ent
import wtf.gde.messenger.KbBtn
import wtf.gde.messenger.Msg

/**
 * Matches http or https followed by everything up to whitespace, angle brackets, quotes or
 * guillemets; trailing punctuation is not excluded here but trimmed in styled.
 */
private val URL_RE = Regex("""https?://[^\s<>"'«»]+""")
/**
 * Needs 2 to 20 Latin, Cyrillic, digit, underscore or hyphen characters after the @; styled uses
 * only the full match range, not the group.
 */
private val MN_RE = Regex("""@([A-Za-zА-Яа-яЁё0-9_\-]{2,20})""")

/**
 * Works in two passes: first it appends every character of text exactly once, in order, wrapping
 * detected URLs and mentions in an annotation plus a style; then it overlays entity styles by
 * index. Because the text is copied unchanged, entity indices into the original string still line
 * up in the builder.
 */
private fun styled(text: String, ents: List<Ent> = emptyList(), reveal: Boolean = false): AnnotatedString {
    val b = AnnotatedString.Builder()
    // Drops entities that would give bad ranges: with a text of length 10, an entity with o=8 and
    // l=3 fails because 11 > 10, and zero or negative l, or negative o, fails too.
    val ok = ents.filter { it.l > 0 && it.o >= 0 && it.o + it.l <= text.length }
    // Ranges of code, spoiler and link entities where links and mentions are not auto-detected
    val skip = ok.filter { it.t == "c" || it.t == "pre" || it.t == "sp" || it.t == "a" }
        .map { it.o to (it.o + it.l) }
    // Ranges are half-open, so a code entity with o=5 and l=4 covers indices 5..8, and a URL
    // starting at 9 is still detected.
    fun inSkip(i: Int) = skip.any { i >= it.first && i < it.second }

    data class Mk(val a: Int, val b: Int, val kind: String)
    val marks = mutableListOf<Mk>()
    for (m in URL_RE.findAll(text)) if (!inSkip(m.range.first)) {
        val u = m.value.trimEnd('.', ',', '!', '?', ';', ':', ')', '»')
        marks += Mk(m.range.first, m.range.first + u.length, "U")
    }
    // A mention is kept only if it does not start inside a URL mark already collected, so an @name
    // inside a URL path stays part of the link.
    for (m in MN_RE.findAll(text)) if (!inSkip(m.range.first))
        if (marks.none { m.range.first >= it.a && m.range.first < it.b })
            marks += Mk(m.range.first, m.range.last + 1, "M")
    // Sorting by start lets the single cursor pos append the plain gaps between marks; a mark
    // starting before pos overlaps the previous one and is skipped.
    marks.sortBy { it.a }
    var pos = 0
    for (k in marks) {
        if (k.a < pos) continue
        b.append(text.substring(pos, k.a))
        if (k.kind == "U") {
            // The "URL" tag is shared with entity links, so the tap handler in MsgText treats both
            // alike; each push needs its own pop.
            b.pushStringAnnotation("URL", text.substring(k.a, k.b))
            b.pushStyle(SpanStyle(color = sky, textDecoration = TextDecoration.Underline))
            b.append(text.substring(k.a, k.b)); b.pop(); b.pop()
        } else {
            // The stored value leaves out the @, so "@alice" stores "alice", which a tap hands to
            // MentionRouter.open.
            b.pushStringAnnotation("MN", text.substring(k.a + 1, k.b))
            b.pushStyle(SpanStyle(color = sky, fontWeight = FontWeight.SemiBold))
            b.append(text.substring(k.a, k.b)); b.pop(); b.pop()
        }
        pos = k.b
    }
    // Appends the rest after the last mark, or the whole text when there are no marks.
    b.append(text.substring(pos))

    // Overlapping entities stack, since each adds its own span, and a t value not listed in the
    // when adds nothing.
    for (e in ok) {
        val a = e.o; val c = e.o + e.l
        when (e.t) {
            "b" -> b.addStyle(SpanStyle(fontWeight = FontWeight.Bold), a, c)
            "i" -> b.addStyle(SpanStyle(fontStyle = FontStyle.Italic), a, c)
            "u" -> b.addStyle(SpanStyle(textDecoration = TextDecoration.Underline), a, c)
            "s" -> b.addStyle(SpanStyle(textDecoration = TextDecoration.LineThrough), a, c)
            "c", "pre" -> b.addStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = Color.White.copy(alpha = 0.12f)), a, c)
            "sp" -> {
                // The "SP" annotation is what a tap looks for. While hidden, the text colour
                // equals the background, so the glyphs cannot be told apart from it.
                b.addStringAnnotation("SP", "1", a, c)
                b.addStyle(
                    if (reveal) SpanStyle(background = Color.White.copy(alpha = 0.10f))
                    else SpanStyle(color = muted, background = muted), a, c)
            }
            "q" -> b.addStyle(SpanStyle(color = muted, fontStyle = FontStyle.Italic), a, c)
            "a" -> if (e.u.isNotBlank()) {
                // An entity with a blank u gets no link, but it is still in skip, so
                // auto-detection stays off inside it.
                b.addStringAnnotation("URL", e.u, a, c)
                b.addStyle(SpanStyle(color = sky, textDecoration = TextDecoration.Underline), a, c)
            }
        }
    }
    return b.toAnnotatedString()
}

// Message text with tappable spoilers, links and mentions
@Composable
fun MsgText(text:String, ents:List<Ent> = emptyList(), onDouble:()->Unit={}, onLong:()->Unit) {
  val uri = LocalUriHandler.current
  // spoiler reveal state, reset when the text changes
  var shown by remember(text){ mutableStateOf(false) }
  // Rebuilt on each recomposition; toggling shown changes only the spoiler styles, never the
  // character offsets.
  val a = styled(text, ents, shown)
  // Set from onTextLayout and null until the first layout, so a tap before then does nothing.
  var layout by remember{ mutableStateOf<TextLayoutResult?>(null) }
  Text(a,
    // double-tap and long-press go to the callbacks; a single tap hit-tests the laid-out
    // text (layout.getOffsetForPosition + a.getStringAnnotations) for a spoiler, link or mention
    Modifier.pointerInput(text){ detectTapGestures(
      onDoubleTap={ onDouble() }, onLongPress={ onLong() },
      onTap={ pos -> layout?.let{ val off = it.getOffsetForPosition(pos)
        // Annotations are queried at the single tapped offset and checked in the order spoiler,
        // URL, mention, so a tap on text that is both spoiler and link toggles the spoiler.
        val sp = a.getStringAnnotations("SP", off, off).firstOrNull()
        val url = a.getStringAnnotations("URL", off, off).firstOrNull()
        val mn = a.getStringAnnotations("MN", off, off).firstOrNull()
        // One flag covers every spoiler in the text, so a tap reveals or hides them all together.
        if (sp != null) { shown = !shown }
        else if (url != null) { try{ uri.openUri(url.item) }catch(_:Exception){} }
        else if (mn != null) { MentionRouter.open(mn.item) } } }) },
    color = TextMain, fontSize = 16.sp, lineHeight = 21.sp,
    onTextLayout = { layout = it },
    style = TextStyle(lineBreak = LineBreak.Simple, hyphens = Hyphens.None))
}

// Draws one chat message: its bubble, name, reply swipe, keyboard and reactions.
@Composable
fun MessageRow(m: Msg, isDm: Boolean, showName: Boolean, showAvatar: Boolean, peerRead: Int, onLong: (Msg) -> Unit, onAvatar: (Msg) -> Unit, onImage: (String) -> Unit, onReact: (Msg, String) -> Unit, onReplyJump: (Int) -> Unit, onGiftOpen: (Msg) -> Unit, onVoiceError: (String) -> Unit = {}, onKb: (Msg, Int, Int) -> Unit = { _, _, _ -> }, onReply: (Msg) -> Unit = {}, onDouble: (Msg) -> Unit = {}) {
    // System messages get only a centred line, with no swipe, bubble, keyboard or reactions.
    if (m.kind == "system") {
        Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
            Text(m.text, color = muted, fontSize = 13.sp)
        }
        return
    }
    val mine = m.mine
    // Стикеры и видео-кружки — без цветного пузыря, без рамки.
    val naked = m.kind == "sticker" || m.kind == "ustk" || m.kind == "video"
    val uri = LocalUriHandler.current
    // Corner order is top-start, top-end, bottom-end, bottom-start, so own messages get a small
    // bottom-end corner and others a small bottom-start one.
    val shape = RoundedCornerShape(18.dp, 18.dp, if (mine) 6.dp else 18.dp, if (mine) 18.dp else 6.dp)
    // Свайп влево → ответ. Состояние смещения — на само сообщение.
    var dx by remember(m.id) { mutableStateOf(0f) }
    // The reply threshold in pixels: at density 2.0 it is 128 px.
    val thr = with(LocalDensity.current) { 64.dp.toPx() }
    Box(Modifier.fillMaxWidth()
        .pointerInput(m.id) {
            // Only leftward drag counts because dx is clamped to [-1.3*thr, 0], which is -166.4..0
            // at density 2.0. Release at or past -128 calls onReply, but only when m.id > 0, and
            // dx returns to 0 on end or cancel.
            detectHorizontalDragGestures(
                onDragEnd = { if (dx <= -thr && m.id > 0) onReply(m); dx = 0f },
                onDragCancel = { dx = 0f },
                onHorizontalDrag = { _, d -> dx = (dx + d).coerceIn(-thr * 1.3f, 0f) }
            )
        }) {
        // Кружок со стрелкой ответа проявляется на свайпе.
        if (dx < -12f) Box(Modifier.align(Alignment.CenterEnd).padding(end = 14.dp).size(34.dp)
            .clip(androidx.compose.foundation.shape.CircleShape).background(if (dx <= -thr) blue else card2), contentAlignment = Alignment.Center) {
            // The hint circle appears after 12 px of leftward drag and turns blue once the
            // threshold is reached, meaning a release will reply.
            Ico("reply", 18.dp, androidx.compose.ui.graphics.Color.White)
        }
        // The offset lambda reads dx at placement time, so the row follows the finger.
        Row(Modifier.offset { androidx.compose.ui.unit.IntOffset(dx.toInt(), 0) }.fillMaxWidth().padding(horizontal = 10.dp, vertical = 1.5.dp),
            horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Bottom) {
            // Аватар только при showAvatar; иначе — пустое место той же ширины,
            // чтобы пузыри оставались ровными.
            if (!mine && !isDm) { if (showAvatar) Box(Modifier.clickable { onAvatar(m) }) { Avatar(m.apub, m.avatar, m.by, 30.dp) }
                else Spacer(Modifier.width(30.dp)); Spacer(Modifier.width(6.dp)) }
            Column(horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
                // Names appear only in group chats, only for other people's messages, and only
                // when showName is set.
                if (showName && !mine && !isDm) Row(Modifier.padding(start = 6.dp, bottom = 2.dp).clickable { onAvatar(m) }) { NameRow(m.by, m.fx, m.role, null, 13.sp) }
                val bubMod = Modifier.widthIn(max = 300.dp).let {
                    if (naked) it else {
                        // The border is added after clip and background with the same shape, so it
                        // follows the rounded corners.
                        var x = it.clip(shape).background(if (mine) mineBrush else SolidColor(bubIn), shape)
                        // Обводка для сообщений, адресованных мне.
                        if (m.tome) x = x.border(1.5.dp, warn, shape)
                        x
                    }
                }
                // A single tap does something only for gifts; long press and double tap go to the
                // callbacks for every kind.
                Box(bubMod.combinedClickable(onLongClick = { onLong(m) }, onDoubleClick = { onDouble(m) }, onClick = { if (m.kind == "gift") onGiftOpen(m) })) {
                    // Media gets 4 dp on all sides, other bubbled kinds 12 by 7 dp, and bare kinds
                    // none.
                    Column(Modifier
                        .padding(if (naked) 0.dp else if (m.kind != "media") 0.dp else 4.dp)
                        .let { if (!naked && m.kind != "media") it.padding(horizontal = 12.dp, vertical = 7.dp) else it }) {
                        if (m.fwdBy.isNotBlank()) Text("Переслано от ${m.fwdBy}", color = if (mine) Color(0xCCFFFFFF) else sky, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        // Цитата оригинала, если это ответ. По клику — прыжок к нему.
                        if (m.rep != null) Row(Modifier.padding(bottom = 4.dp).clickable { onReplyJump(m.rep.id) }) { Box(Modifier.width(3.dp).height(32.dp).background(if (mine) Color.White else sky, RoundedCornerShape(2.dp))); Spacer(Modifier.width(8.dp)); Column { Text(m.rep.by, color = if (mine) Color.White else sky, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1); Text(m.rep.text, color = if (mine) Color(0xCCFFFFFF) else muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) } }
                        // Содержимое пузыря по типу сообщения.
                        when (m.kind) {
                            "sticker" -> { val d = SvgStore.stickers.firstOrNull { it.id == m.sticker }; if (d != null) StickerView(d.svg, d.id, 120.dp) else Text("Стикер", color = muted) }
                            "remind" -> { Text("Напоминание", color = warn, fontSize = 12.5.sp, fontWeight = FontWeight.Bold); MsgText(m.text, m.ents, onDouble = { onDouble(m) }, onLong = { onLong(m) }) }
                            "shk" -> ShkBlock(m, mine)
                            "card" -> CardBlock(m, mine)
                            "gift" -> GiftBlock(m, mine)
                            "ustk" -> RemoteImage("/api/mod/stk/${m.stkId}", Modifier.size(130.dp), ContentScale.Fit)
                            "media" -> MediaBlock(m, onImage)
                            "video" -> VideoCircle(m, mine, { onImage(it) })
                            "voice" -> VoiceBubble(m, mine, onVoiceError)
                            else -> {
                                // Default branch for plain text and any kind not listed above:
                                // empty text draws nothing, yet a link card can still follow.
                                if (m.text.isNotEmpty()) MsgText(m.text, m.ents, onDouble = { onDouble(m) }, onLong = { onLong(m) })
                                if (m.link != null && m.link.url.isNotBlank()) LinkCard(m)
                            }
                        }
                        // Подпись к медиа.
                        if (m.kind == "media" && m.text.isNotBlank()) Box(Modifier.padding(horizontal = 8.dp, vertical = 4.dp), contentAlignment = Alignment.TopStart) { MsgText(m.text, m.ents, onDouble = { onDouble(m) }, onLong = { onLong(m) }) }
                        // Inside the bubble Meta sits at the end, with extra end and bottom
                        // padding for media.
                        if (!naked) Meta(m, isDm, peerRead, mine, Modifier.align(Alignment.End).padding(start = 12.dp, end = if (m.kind == "media") 6.dp else 0.dp, bottom = if (m.kind == "media") 2.dp else 0.dp))
                    }
                }
                // Клавиатура сообщения (плашки под пузырём), если она есть.
                if (m.kb.isNotEmpty()) Column(Modifier.widthIn(max = 300.dp).padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                    // ri and ci are the row and column in m.kb, handed through keyboardClick to
                    // onKb, so the caller identifies a button by its position.
                    m.kb.forEachIndexed { ri, btns -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                        // Each button has weight 1, so the buttons in a row share its width
                        // equally.
                        btns.forEachIndexed { ci, b ->
                            Row(Modifier.weight(1f).heightIn(min = 38.dp).clip(RoundedCornerShape(12.dp)).background(card2).clickable { keyboardClick(b, uri, onKb, m, ri, ci) }.padding(horizontal = 8.dp, vertical = 8.dp),
                                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                                Text(b.t, color = textMain, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                // The link icon marks buttons that open a URL instead of reaching
                                // onKb.
                                if (b.u.isNotBlank()) { Spacer(Modifier.width(5.dp)); Ico("link", 13.dp, muted) }
                            }
                        }
                    } }
                }
                // Bare kinds show Meta here, after any keyboard.
                if (naked) Meta(m, isDm, peerRead, mine, Modifier.padding(horizontal = 6.dp))
                // Реакции: только известные, по клику — переключение своей.
                if (m.rx.isNotEmpty()) Row(Modifier.padding(top = 3.dp), horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    for ((r, v) in m.rx) {
                        // Keys with no entry in SvgStore.reactions are skipped entirely, so their
                        // counts are never shown.
                        if (SvgStore.reactions.none { it.first == r }) continue
                        // The viewer's own reaction is highlighted through v.me; a click hands the
                        // key to onReact, which decides whether to add or remove it.
                        Row(Modifier.clip(RoundedCornerShape(50)).background(if (v.me) blue.copy(alpha = 0.35f) else card2).clickable { onReact(m, r) }.padding(horizontal = 8.dp, vertical = 3.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Text(RxGlyph.of(r), fontSize = 15.sp)
                            Spacer(Modifier.width(4.dp))
                            Text(v.n.toString(), color = textMain, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
    }
}

// Переход к сообщению, на которое дан ответ.
private fun replyJump(onReplyJump: (Int) -> Unit, m: Msg) {
    // Does nothing when the message is not a reply.
    m.rep?.let { onReplyJump(it.id) }
}

// Кнопка клавиатуры: при наличии ссылки открывает её, иначе передаёт нажатие в onKb.
private fun keyboardClick(b: KbBtn, uri: UriHandler, onKb: (Msg, Int, Int) -> Unit, m: Msg, ri: Int, ci: Int) {
    // Buttons with a URL never reach onKb, and a URL that fails to open is ignored, so the click
    // does nothing.
    if (b.u.isNotBlank()) {
        try { uri.openUri(b.u) } catch (_: Exception) {}
    } else onKb(m, ri, ci)
}

// Строка метаданных сообщения: пометка о правке, время и галочки прочтения в личке.
@Composable
private fun Meta(m: Msg, isDm: Boolean, peerRead: Int, mine: Boolean, modifier: Modifier) {
    // A fixed colour on own messages and muted on others, shared by the marker, time and unread
    // tick.
    val c = if (mine) Color(0xB3FFFFFF) else muted
    Row(modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        if (m.edited) { Text("изм.", fontSize = 11.sp, color = c); Spacer(Modifier.width(4.dp)) }
        Text(fmtClock(m.ts), fontSize = 11.sp, color = c)
        if (isDm && mine) {
            Spacer(Modifier.width(3.dp))
            // Ids are compared numerically with peerRead: with peerRead 41, messages 40 and 41
            // show "tick" in white and message 42 shows "tick1" in c. Ticks are drawn only for own
            // messages in DMs.
            val s = if (m.id <= peerRead) "tick" else "tick1"
            Ico(s, 14.dp, if (m.id <= peerRead) Color.White else c)
        }
    }
}

/**
 * Draws an attachment thumbnail sized from its stored dimensions, with a play overlay for video.
 */
@Composable
private fun MediaBlock(msg: Msg, onImage: (String) -> Unit) {
    // A message without an attachment draws nothing here.
    val a = msg.att ?: return
    // Shows the thumbnail when available and opens the full attachment on tap;
    // the box follows the image's aspect ratio, clamped to fixed bounds.
    val iw = if (a.w > 0) a.w else 4
    // Missing sizes fall back to 4:3, giving 240 by 180. A 1920 by 1080 image gives a height of
    // 1080*240/1920 = 135, so the box is 240 by 135.
    val ih = if (a.h > 0) a.h else 3
    var w = 240f
    var h = ih * w / iw
    // A 1080 by 1920 image first gets a height of 426.7, which is capped to 340, making the width
    // 1080*340/1920 = 191.25.
    if (h > 340f) { h = 340f; w = iw * h / ih }
    // When the width falls under 140 it is raised to 140, and the height is recomputed with a
    // floor of 100.
    if (w < 140f) { w = 140f; h = maxOf(100f, ih * w / iw) }
    // The preview loads the thumbnail path when a.th is set, but a tap always opens the full path,
    // prefixed with "video:" for video.
    val rel = if (a.th) "/api/mod/att/" + a.id + "/th" else "/api/mod/att/" + a.id
    Box(
        Modifier.size(w.dp, h.dp).clip(RoundedCornerShape(14.dp)).background(card2)
            .clickable { onImage((if (a.t == "video") "video:" else "") + "/api/mod/att/" + a.id) },
        contentAlignment = Alignment.TopStart
    ) {
        RemoteImage(rel, Modifier.size(w.dp, h.dp))
        if (a.t == "video") {
            Box(Modifier.align(Alignment.Center).size(48.dp).clip(CircleShape).background(Color(0x99000000)), contentAlignment = Alignment.Center) {
                Ico("play", 24.dp)
            }
        }
    }
}

// Draws a tappable card with the site, title and description of a message's
// link, and opens the link when tapped. Nothing is shown for a message
// without a link.
@Composable
private fun LinkCard(m: Msg) {
    // A message without link data draws nothing.
    val l = m.link ?: return
    val uri = LocalUriHandler.current
    // Failures to open the link are ignored.
    val onClick = remember(uri, l) { { try { uri.openUri(l.url) } catch (e: Exception) {} } }
    Column(
        Modifier.padding(top = 6.dp).clip(RoundedCornerShape(10.dp))
            .background(Color(0x26000000))
            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // Blank site, title or description fields are left out instead of drawn empty.
        if (l.site.isNotBlank()) Text(l.site, color = sky, fontSize = 12.sp)
        if (l.title.isNotBlank())
            Text(l.title, color = textMain, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis, maxLines = 2)
        if (l.desc.isNotBlank())
            Text(l.desc, color = muted, fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 3)
    }
}

// Shared contact card: optional caption, then the card's avatar, key and info line.
@Composable
private fun CardBlock(m: Msg, mine: Boolean) {
    if (m.text.isNotBlank()) {
        androidx.compose.material3.Text(m.text, color = textMain, fontSize = 16.sp)
    }
    Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // cardPub is passed as both key and name, with an empty avatar value.
        Avatar(m.cardPub, "", m.cardPub, 36.dp)
        Spacer(Modifier.width(10.dp))
        Column {
            // Shows a dash when cardPub is blank.
            androidx.compose.material3.Text(
                m.cardPub.ifBlank { "—" }, color = textMain, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            )
            androidx.compose.material3.Text(
                m.cardInfo, color = if (mine) Color(0xCCFFFFFF) else muted, fontSize = 12.sp,
            )
        }
    }
}

/**
 * Public wrapper that hands the same message and mine flag to GiftCards.Message.
 */
@Composable
fun GiftBlock(m: Msg, mine: Boolean) = GiftCards.Message(m, mine)
