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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import wtf.gde.messenger.AppVm

// Lot sheet for one anonymous number: its details, the buy or unlist action and the buy confirmation.
@Composable
fun AnonLot(vm: AppVm, s: AnonState, x: AnonItem, onClose: () -> Unit, onChanged: () -> Unit) {
  val confirm = remember { mutableStateOf(false) }
  FullSheet("Лот", onClose) {
    Column(
      Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp).padding(top = 8.dp),
      verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
      Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(card).padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)
      ) {
        AnonText(x.fmt, x.tier, 32.sp)
        // A tier missing from the name table gets an empty label.
        GiftChip(TIER_NAMES[x.tier] ?: "", tierColor(x.tier))
      }

      Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(card)) {
        KV("Шанс выпадения", pctText(x.pct))
        KV("Продавец", x.sellerNick.ifBlank { "—" })
        KV("Цена", "${fmtN(x.sale)} ${s.cur}")
        // The seller sees the price minus the market fee. A fee of 50 on a price of 1000 shows
        // 950.
        if (x.mine) KV("Ты получишь", "${fmtN(x.sale - s.marketFee(x.sale))} ${s.cur}")
        else KV("На счёте", "${fmtN(s.balance)} ${s.cur}")
      }

      if (x.mine) {
        // Disabled while a request is busy, so repeated taps do not send duplicate unlists.
        GBtn("Снять лот", dest = true, enabled = !s.busy) {
          s.post(vm, "/api/mod/anum/unlist", JSONObject().put("num", x.num)) {
            vm.toast("Снято с продажи"); onChanged(); onClose()
          }
        }
      } else {
        // An equal balance is enough. With a balance of 300 and a price of 1000, the button reads
        // the 700 shortfall and stays disabled.
        val enough = s.balance >= x.sale
        GBtn(
          if (enough) "Купить за ${fmtN(x.sale)} ${s.cur}" else "Не хватает ${fmtN(x.sale - s.balance)} ${s.cur}",
          enabled = enough && !s.busy
        ) { confirm.value = true }
      }
      Spacer(Modifier.height(24.dp))
    }
  }
  // The dialog is drawn outside the sheet so it layers above it. It is only reachable from the buy
  // button.
  if (confirm.value) {
    ConfirmDialog("Купить номер ${x.fmt} за ${fmtN(x.sale)} ${s.cur}?", "Купить", { confirm.value = false }) {
      // The flag is cleared before posting so the dialog closes at once and cannot fire the
      // purchase twice.
      confirm.value = false
      s.post(vm, "/api/mod/anum/buy", JSONObject().put("num", x.num), { vm.toast("Номер куплен"); onChanged() }) { onClose() }
    }
  }
}
