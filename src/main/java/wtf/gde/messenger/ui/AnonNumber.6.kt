package wtf.gde.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import wtf.gde.messenger.AppVm

// === Modals ===
@Composable
fun AnonDetail(
    vm: AppVm,
    s: AnonState,
    num: String,
    onClose: () -> Unit,
) {
    val x = s.item(num)
    // Both flags are remembered before the null check, so they are declared on every composition,
    // including the one that closes the sheet.
    var sell: Boolean by remember { mutableStateOf(false) }
    var give: Boolean by remember { mutableStateOf(false) }
    // The number is gone (sold or transferred): close the sheet.
    if (x == null) {
        // Closing runs from an effect, after composition, because calling onClose directly while
        // composing would change caller state mid-composition.
        LaunchedEffect(Unit) { onClose() }
        return
    }
    FullSheet("Номер", onClose) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp)
                .padding(top = 8.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(card)
                    .padding(vertical = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                AnonText(x.fmt, x.tier, 32.sp)
                // An unknown tier gives an empty chip label instead of failing.
                GiftChip(TIER_NAMES[x.tier].orEmpty(), tierColor(x.tier))
            }
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(card),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                KV("Шанс выпадения", pctText(x.pct))
                KV("Последняя цена", "${fmtN(x.price)} ${s.cur}")
                if (x.sale > 0) KV("На маркете", "${fmtN(x.sale)} ${s.cur}")
                if (x.active) KV("Показывается", "в профиле")
            }
            // A listed number offers only price change and unlisting; profile use, sale and
            // transfer appear once it is off the market.
            if (x.sale > 0) {
                // Buttons are disabled while a request is in flight, which blocks duplicate posts.
                GBtn("Изменить цену", enabled = !s.busy) { sell = true }
                GBtn("Снять лот", destructive = true, enabled = !s.busy) {
                    val json = JSONObject().put("num", x.num)
                    s.post(vm, "/api/mod/anum/unlist", json) { vm.toast("Снято с продажи") }
                }
            } else {
                if (x.active) GBtn("Убрать из профиля", enabled = !s.busy) {
                    val json = JSONObject().put("num", "")
                    s.post(vm, "/api/mod/anum/use", json)
                } else GBtn("Сделать основным", enabled = !s.busy) {
                    val json = JSONObject().put("num", x.num)
                    s.post(vm, "/api/mod/anum/use", json) { vm.toast("Номер теперь в профиле") }
                }
                GBtn("Продать на маркете", destructive = true, enabled = !s.busy) { sell = true }
                GBtn("Передать · ${fmtN(s.xferFee(x))} ${s.cur}", destructive = true, enabled = !s.busy) { give = true }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
    // The dialog opens with the current listing price, which is 0 when the number is not listed.
    if (sell) PriceDialog(vm, x.sale, x.fmt, { sell = false }) { price ->
        val json = JSONObject().put("num", x.num).put("price", price)
        s.post(vm, "/api/mod/anum/sell", json) {
            // The dialog closes only on success, so a failed request leaves it open with the
            // entered price.
            sell = false
            vm.toast("Выставлено на маркет")
        }
    }
    if (give) {
        val it = JSONObject().put("name", x.fmt)

        TransferSheet(vm, it, { give = false }) { pub ->
                val json = JSONObject().put("num", x.num).put("to", pub)
                // After a successful transfer the number is no longer owned, so the whole sheet
                // closes, not just the transfer step.
                s.post(vm, "/api/mod/anum/transfer", json, "Карта передана") {
                    give = false
                    onClose()
                }
            }
    }
}
