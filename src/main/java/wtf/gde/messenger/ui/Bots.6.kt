package wtf.gde.messenger.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import wtf.gde.messenger.AppVm

// This part of the Bots file holds the bot detail image pick handler,
// the token and delete actions, and the token button.

// Выбрано фото → загрузка в корутине; без выбранного файла ничего не делаем.
private fun onPicked(
    scope: CoroutineScope, vm: AppVm, st: BotsState, id: String, ctx: Context,
    u: Uri?,
) {
    if (u == null) return
    scope.launch { wireFromPicked(vm, st, id, ctx, u) }
}

private fun revokeToken(
    st: BotsState, vm: AppVm, id: String,
    confirmRevoke: MutableState<Boolean>, show: MutableState<Boolean>,
) {
    // The confirm dialog is closed before the request starts, whatever the request returns.
    confirmRevoke.value = false
    st.act(vm, "/api/mod/bot/token", JSONObject().put("id", id)) {
        // show is set only from the block passed to st.act, never directly here.
        show.value = true
    }
}

private fun deleteBot(
    st: BotsState, vm: AppVm, id: String, confirmDel: MutableState<Boolean>, onClose: () -> Unit,
) {
    confirmDel.value = false
    st.act(vm, "/api/mod/bot/del", JSONObject().put("id", id)) {
        // The toast is shown before onClose, so it is queued before the detail view is closed.
        vm.toast("Бот удалён")
        onClose()
    }
}

@Composable
private fun TokBtn(
    text: String, icon: String, modifier: Modifier,
    onClick: () -> Unit,
) {
    Row(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(card2).clickable(onClick = onClick)
            .padding(vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        Ico(icon, 15.dp, blue)
        Spacer(Modifier.width(5.dp))
        Text(
            text, color = blue, fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold, maxLines = 1
        )
    }
}
