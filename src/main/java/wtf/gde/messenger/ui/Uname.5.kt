package wtf.gde.messenger.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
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

// ----------- лот -----------
@Composable
fun UnameLot(vm: AppVm, x: UnameItem, onClose: () -> Unit, onChanged: () -> Unit) {
    // State lives as long as this sheet stays composed, and LaunchedEffect(Unit) loads it once on
    // entry, not on each recomposition.
    val s = remember { UnameState() }
    LaunchedEffect(Unit) { s.load(vm) }
    var confirm by remember { mutableStateOf(false) }
    FullSheet("Лот", onClose) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp).padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(card).padding(vertical = 24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                UnameText(x.name, x.tier, 30.sp)
                // A tier missing from TIER_NAMES gets an empty label.
                GiftChip(TIER_NAMES[x.tier] ?: "", tierColor(x.tier))
            }
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(card)) {
                KV("Продавец", x.sellerNick.ifBlank { "—" })
                KV("Цена", "${fmtN(x.sale)} ${s.cur}")
                // The seller sees the net amount: if sale is 1000 and marketFee returns 50, this
                // shows 950.
                if (x.mine) KV("Ты получишь", "${fmtN(x.sale - s.marketFee(x.sale))} ${s.cur}")
                else KV("На счёте", "${fmtN(s.balance)} ${s.cur}")
            }
            if (x.mine) {
                GBtn("Снять лот", kind = 1, enabled = !s.busy) {
                    s.post(vm, "/api/mod/uname/unlist", JSONObject().put("name", x.name)) {
                        vm.toast("Снято с продажи"); onChanged(); onClose()
                    }
                }
            } else {
                // Buying is blocked while the balance is below the price, and the button then
                // shows the shortfall instead.
                val lack = s.balance < x.sale
                GBtn(if (lack) "Не хватает ${fmtN(x.sale - s.balance)} ${s.cur}" else "Купить за ${fmtN(x.sale)} ${s.cur}",
                    enabled = !lack && !s.busy) { confirm = true }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
    if (confirm) ConfirmDialog("Купить @${x.name} за ${fmtN(x.sale)} ${s.cur}?", "Купить", { confirm = false }, {
        // The dialog is closed before the request starts, so it does not stay open while busy or
        // after a failure.
        confirm = false
        // The confirmed price goes with the name, and onChanged is passed to this call too,
        // besides the success path.
        s.post(vm, "/api/mod/uname/buy", JSONObject().put("name", x.name).put("price", x.sale), { onChanged() }) {
            vm.toast("@${x.name} куплен"); onChanged(); onClose()
        }
    })
}

private fun copyText(ctx: Context, text: String) {
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // "gde" is the clip's label; only text is the copied content.
    cm.setPrimaryClip(ClipData.newPlainText("gde", text))
}
