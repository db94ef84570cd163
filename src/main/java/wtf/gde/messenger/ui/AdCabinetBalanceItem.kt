/*
 * Renders the ad cabinet's balance card as an item in a lazy list. The card is a rounded column
 * that shows the formatted "bal" value with its currency, a fixed note on billing per thousand
 * views and on moderation refunds, and a button. The button only sets the shared formState to
 * true. Whatever reads that state decides what opens, and this card never sets it back to false.
 */
package wtf.gde.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import wtf.gde.messenger.i
import wtf.gde.messenger.s

/** Баланс + кнопка «Новая кампания». */
internal class AdCabinetBalanceItem(private val d: JSONObject, private val formState: MutableState<Boolean>) {
    /**
     * Because invoke is an operator, an instance can be called directly inside a lazy list item
     * block. with(item) puts LazyItemScope in scope for the content.
     */
    @Composable operator fun invoke(item: LazyItemScope) = with(item) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(card).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val s = fmtN(i(d, "bal"))
            val cur = s(d, "cur")
            // When "cur" is blank the ШК label is shown instead. A blank or missing currency
            // therefore still displays a unit.
            Text(
                "На балансе: $s ${cur.ifBlank { "ШК" }}",
                color = textMain, fontSize = 17.sp, fontWeight = FontWeight.Bold,
            )
            Text(
                "Реклама показывается в ленте каналов с пометкой «Реклама», с таким же блоком " +
                    "комментариев. Оплата за показы: списывается цена за 1000 показов пропорционально " +
                    "реальным просмотрам. Каждая заявка сначала проверяется модератором; при отклонении " +
                    "ШК возвращаются.",
                color = muted, fontSize = 13.sp,
            )
            // The button only writes true. Pressing it again while the state is already true
            // changes nothing.
            AdBtn("Новая кампания") { formState.value = true }
        }
    }
}
