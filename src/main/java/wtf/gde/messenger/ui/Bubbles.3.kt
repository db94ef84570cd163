package wtf.gde.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import wtf.gde.messenger.Msg

// Draws one chat message: its bubble, name, reply swipe, keyboard and reactions.
@Composable
fun MessageRow(m: Msg, isDm: Boolean, showName: Boolean, showAvatar: Boolean, peerRead: Int, onLong: (Msg) -> Unit, onAvatar: (Msg) -> Unit, onImage: (String) -> Unit, onReact: (Msg, String) -> Unit, onReplyJump: (Int) -> Unit, onGiftOpen: (Msg) -> Unit, onVoiceError: (String) -> Unit = {}, onKb: (Msg, Int, Int) -> Unit = { _, _, _ -> }, onReply: (Msg) -> Unit = {}, onDouble: (Msg) -> Unit = {}) {
    // System messages are plain centred text and return early, so they get no swipe, avatar,
    // bubble, meta or reactions.
    if (m.kind == "system") {
        Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
            Text(m.text, color = muted, fontSize = 13.sp)
        }
        return
    }
    val mine = m.mine
    // Стикеры и видео-кружки — без цветного пузыря, без рамки.
    val naked = m.kind == "sticker" || m.kind == "ustk" || m.kind == "video"
    // The handler is read during composition because the keyboard click lambda below cannot read
    // composition locals itself.
    val uri = LocalUriHandler.current
    // Corners are topStart, topEnd, bottomEnd, bottomStart. The small 6dp corner sits at the
    // bottom on the sender's side: end for mine, start for others.
    val shape = RoundedCornerShape(18.dp, 18.dp, if (mine) 6.dp else 18.dp, if (mine) 18.dp else 6.dp)
    // Свайп влево → ответ. Состояние смещения — на само сообщение.
    var dx by remember(m.id) { mutableStateOf(0f) }
    // The threshold is 64dp in pixels. Drag is clamped to between 1.3 times that leftward and
    // zero, so rightward drags never move the row. At density 2.0 that means thr = 128px and at
    // most 166.4px of travel.
    val thr = with(LocalDensity.current) { 64.dp.toPx() }
    // Both the gesture detector and the remembered dx are keyed on m.id, so a recycled row with a
    // new message restarts with zero offset.
    Box(Modifier.fillMaxWidth()
        .pointerInput(m.id) {
            detectHorizontalDragGestures(
                onDragEnd = { if (dx <= -thr && m.id > 0) onReply(m); dx = 0f },
                onDragCancel = { dx = 0f },
                onHorizontalDrag = { _, d -> dx = (dx + d).coerceIn(-thr * 1.3f, 0f) }
            )
        }) {
        // Кружок со стрелкой ответа проявляется на свайпе.
        if (dx < -12f) Box(Modifier.align(Alignment.CenterEnd).padding(end = 14.dp).size(34.dp)
            .clip(androidx.compose.foundation.shape.CircleShape).background(if (dx <= -thr) blue else card2), contentAlignment = Alignment.Center) {
            Ico("reply", 18.dp, androidx.compose.ui.graphics.Color.White)
        }
        // dx is already in pixels, so it goes into IntOffset unconverted. The reply circle stays
        // put while the bubble row slides over it.
        Row(Modifier.offset { androidx.compose.ui.unit.IntOffset(dx.toInt(), 0) }.fillMaxWidth().padding(horizontal = 10.dp, vertical = 1.5.dp),
            horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Bottom) {
            // Аватар только при showAvatar; иначе — пустое место той же ширины,
            // чтобы пузыри оставались ровными.
            if (!mine && !isDm) { if (showAvatar) Box(Modifier.clickable { onAvatar(m) }) { Avatar(m.apub, m.avatar, m.by, 30.dp) }
                else Spacer(Modifier.width(30.dp)); Spacer(Modifier.width(6.dp)) }
            Column(horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
                // Sender names appear only for others' messages in non-DM chats, and only when
                // showName is set.
                if (showName && !mine && !isDm) Row(Modifier.padding(start = 6.dp, bottom = 2.dp).clickable { onAvatar(m) }) { NameRow(m.by, m.fx, m.role, null, 13.sp) }
                val bubMod = Modifier.widthIn(max = 300.dp).let {
                    if (naked) it else {
                        // Clipping comes before background so the fill and click ripple follow the
                        // bubble shape. Naked kinds skip this, so they never show the
                        // addressed-to-me outline.
                        var x = it.clip(shape).background(if (mine) mineBrush else SolidColor(bubIn), shape)
                        // Обводка для сообщений, адресованных мне.
                        if (m.tome) x = x.border(1.5.dp, warn, shape)
                        x
                    }
                }
                // Long and double taps always fire. A single tap does something only for gifts.
                Box(bubMod.combinedClickable(onLongClick = { onLong(m) }, onDoubleClick = { onDouble(m) }, onClick = { if (m.kind == "gift") onGiftOpen(m) })) {
                    // Naked kinds get no padding. Media gets 4dp so images nearly fill the bubble.
                    // Every other kind gets 12 by 7dp text padding.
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
                                // For other kinds, empty text draws nothing, and the link card
                                // appears only when its URL is not blank.
                                if (m.text.isNotEmpty()) MsgText(m.text, m.ents, onDouble = { onDouble(m) }, onLong = { onLong(m) })
                                if (m.link != null && m.link.url.isNotBlank()) LinkCard(m)
                            }
                        }
                        // Подпись к медиа.
                        if (m.kind == "media" && m.text.isNotBlank()) Box(Modifier.padding(horizontal = 8.dp, vertical = 4.dp), contentAlignment = Alignment.TopStart) { MsgText(m.text, m.ents, onDouble = { onDouble(m) }, onLong = { onLong(m) }) }
                        // Meta sits inside the bubble here. Naked kinds get it below the content
                        // instead, further down.
                        if (!naked) Meta(m, isDm, peerRead, mine, Modifier.align(Alignment.End).padding(start = 12.dp, end = if (m.kind == "media") 6.dp else 0.dp, bottom = if (m.kind == "media") 2.dp else 0.dp))
                    }
                }
                // Клавиатура сообщения (плашки под пузырём), если она есть.
                if (m.kb.isNotEmpty()) Column(Modifier.widthIn(max = 300.dp).padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                    m.kb.forEachIndexed { ri, btns -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                        // ri and ci are the row and column indexes of the pressed button. A button
                        // with a non-blank URL opens it and never calls onKb. Each button has
                        // weight 1, so buttons in a row share its width equally.
                        btns.forEachIndexed { ci, b ->
                            Row(Modifier.weight(1f).heightIn(min = 38.dp).clip(RoundedCornerShape(12.dp)).background(card2).clickable { if (b.u.isNotBlank()) uri.openUri(b.u) else onKb(m, ri, ci) }.padding(horizontal = 8.dp, vertical = 8.dp),
                                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                                Text(b.t, color = textMain, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                if (b.u.isNotBlank()) { Spacer(Modifier.width(5.dp)); Ico("link", 13.dp, muted) }
                            }
                        }
                    } }
                }
                if (naked) Meta(m, isDm, peerRead, mine, Modifier.padding(horizontal = 6.dp))
                // Реакции: только известные, по клику — переключение своей.
                if (m.rx.isNotEmpty()) Row(Modifier.padding(top = 3.dp), horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    for ((r, v) in m.rx) {
                        // Keys without a matching entry in SvgStore.reactions are skipped, so
                        // their counts are never shown.
                        if (SvgStore.reactions.none { it.first == r }) continue
                        // A highlighted background marks reactions the current user has set.
                        // Tapping passes the key to onReact.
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
