/*
 * Renders a chat bubble body for a money transfer, reading currency, amount and note from the
 * message's raw data. It stacks a coin badge, a direction caption, a signed amount with its
 * currency, an optional note and a status line. The mine flag switches the wording, sign and
 * caption colour between sender and receiver views.
 */
package wtf.gde.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import wtf.gde.messenger.Msg

// ===== ШК (ShkBlock) — сообщение о переводе: сумма, валюта и примечание из raw =====
@Composable
fun ShkBlock(m: Msg, mine: Boolean) {
    // A blank currency value falls back to "ШК".
    val cur = m.raw.optString("cur").ifBlank { "ШК" }
    val amt = m.raw.optLong("amt")
    // Trimming makes a whitespace-only note count as empty and lets " перевод " match the hidden
    // default.
    val note = m.raw.optString("note").trim()
    Column(
        modifier = Modifier.widthIn(min=200.dp,max=260.dp).padding(vertical=6.dp),
        horizontalAlignment=Alignment.CenterHorizontally, verticalArrangement=Arrangement.Top
    ) {
        // The clip comes before the background, so the gradient fills only the circle and not the
        // square corners.
        Box(Modifier.size(64.dp).clip(CircleShape)
            .background(Brush.radialGradient(listOf(Color(0xFFFFF6C4), Color(0xFFFFD45C), Color(0xFFD08A10)))),
            contentAlignment=Alignment.Center) {
            Text("₪",color=Color(0xFF7A4D00),fontSize=32.sp,fontWeight=FontWeight.ExtraBold)
        }
        Spacer(Modifier.height(6.dp))
        Text(if (mine) "Ты перевёл" else "Тебе перевели",color=if (mine) Color(0xCCFFFFFF) else muted,fontSize=12.5.sp)
        Row(verticalAlignment=Alignment.Bottom,horizontalArrangement=Arrangement.Start) {
            // The sign comes from mine, not from amt: with amt 150, the sender sees "−" plus
            // fmtN(150) and the receiver sees "+" plus fmtN(150).
            Text((if (mine) "−" else "+")+fmtN(amt),color=textMain,fontSize=30.sp,fontWeight=FontWeight.ExtraBold)
            // The Row aligns to the bottom, so this 4dp bottom padding lifts the smaller currency
            // text to sit near the large amount's baseline.
            Text(" "+cur,color=Color(0xFFFFD45C),fontSize=16.sp,fontWeight=FontWeight.Bold,modifier=Modifier.padding(bottom=4.dp))
        }
        // Стандартное примечание "перевод" не показываем
        if (note.isNotEmpty() && note!="перевод") Text(note,color=if (mine) Color(0xCCFFFFFF) else muted,fontSize=13.sp,textAlign=TextAlign.Center)
        // The status is fixed by direction and is not read from the message data.
        Text(if (mine) "Доставлено" else "Зачислено",color=Color(0xFF34C759),fontSize=12.sp,fontWeight=FontWeight.SemiBold,modifier=Modifier.padding(top=3.dp))
    }
}
