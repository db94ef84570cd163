/*
 * Renders two screens for collectible names. UnameDetail looks up one username in the given state
 * by name and closes itself when the name is missing. Otherwise it shows a banner, a status and
 * price table, and action buttons. Which buttons appear depends on whether the item is listed
 * (sale > 0) and whether it is active. Selling and transferring open PriceDialog or TransferSheet
 * through two remembered flags, and confirming either one clears its flag before posting. NftModal
 * is a dialog that shows a collectible username or anonymous number with its owner, purchase date
 * and price, plus an optional link and button.
 */
package wtf.gde.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.json.JSONObject
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.Profile

/** ── Управление одним юзернеймом: всё про него + действия ── */
@Composable
fun UnameDetail(vm: AppVm, s: UnameState, name: String, onClose: () -> Unit) {
    // The lookup runs on every recomposition, so once a reload drops this name, the null branch
    // below takes over.
    val item = s.item(name)
    // Both flags are remembered before the early return, so the null and non-null paths begin with
    // the same remembered state.
    val sell = remember { mutableStateOf(false) }
    val give = remember { mutableStateOf(false) }
    // юзернейма нет в списке — уезжаем обратно, а не остаёмся на битом экране
    if (item == null) {
        // LaunchedEffect(Unit) runs onClose once when this branch enters composition, not on every
        // recomposition, so no callback fires directly during composition.
        LaunchedEffect(Unit) { onClose() }
        return
    }
    FullSheet("NFT-юзернейм", onClose) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp).padding(top = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // ── баннер-плитка с самим именем ──
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(card)
                    .padding(vertical = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                UnameText(item.name, item.tier, 30.sp)
                GiftChip(TIER_NAMES[item.tier] ?: "", tierColor(item.tier))
            }

            // ── состояние + цифры по порядку ──
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(card)) {
                // The first match wins. A listed item reads as on the market even if it is also
                // active; sale 0 with active false falls through to the collection text.
                KV("Статус", when {
                    item.sale > 0 -> "на маркете"
                    item.active -> "в профиле"
                    else -> "в коллекции"
                })
                KV("Цена клейма", "${fmtN(item.price)} ${s.cur}")
                if (item.sale > 0) {
                    KV("Цена на маркете", "${fmtN(item.sale)} ${s.cur}")
                    // The payout is sale minus s.marketFee(sale). For example, if sale is 1000 and
                    // the fee returns 50, the row shows 950.
                    KV("Ты получишь", "${fmtN(item.sale - s.marketFee(item.sale))} ${s.cur}")
                }
            }

            // ── действия: продажа, передача, сделать активным ──
            if (item.sale > 0) {
                // Every action button below is disabled while s.busy is true, so a second request
                // cannot be started from this screen meanwhile.
                GBtn("Изменить цену", enabled = !s.busy) { sell.value = true }
                GBtn("Снять лот", Modifier, 1, !s.busy) {
                    s.post(vm, "/api/mod/uname/unlist", JSONObject().put("name", item.name)) {
                        vm.toast("Снято с продажи")
                    }
                }
            } else {
                if (!item.active)
                    GBtn("Сделать юзернеймом профиля", enabled = !s.busy) {
                        // This action goes through vm.call, not s.post. Its success block
                        // therefore reloads s and the own profile itself, so the status row
                        // changes to the in-profile text.
                        vm.call("/api/mod/handle", JSONObject().put("handle", item.name)) {
                            vm.toast("@${item.name} теперь в профиле")
                            s.load(vm); vm.reloadMe()
                        }
                    }
                // Listing is offered only for unlisted items; a listed item reaches the same
                // PriceDialog through the change-price button.
                GBtn("Продать на маркете", Modifier, 1, !s.busy) { sell.value = true }
                // The fee in the label comes from s.xferFee(item) and is recomputed on each
                // recomposition.
                GBtn("Передать · ${fmtN(s.xferFee(item))} ${s.cur}", Modifier, 1, !s.busy) { give.value = true }
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    if (sell.value) {
        // The dialog is seeded with the current sale price, which is 0 for an unlisted item.
        PriceDialog(vm, item.sale, "@${item.name}",
            onClose = { sell.value = false },
            onConfirm = { price ->
                sell.value = false
                s.post(vm, "/api/mod/uname/sell", JSONObject().put("name", item.name).put("price", price)) {
                    vm.toast("Выставил @${item.name} за ${fmtN(price)} ${s.cur}")
                }
            })
    }
    if (give.value) {
        // The sheet gets the name with a leading @ for display, while the give request below sends
        // the bare name.
        TransferSheet(vm, JSONObject().put("name", "@${item.name}"),
            onClose = { give.value = false },
            onConfirm = { pub ->
                give.value = false
                s.post(vm, "/api/mod/uname/give", JSONObject().put("name", item.name).put("target", pub)) {
                    vm.toast("Юзернейм отправлен")
                    // The screen closes only in the success callback; on failure the user stays on
                    // this screen.
                    onClose()
                }
            })
    }
}

/**
 * usePlatformDefaultWidth = false lets the card span the window width minus the 22.dp horizontal
 * padding, instead of the platform dialog width.
 */
@Composable
internal fun NftModal(vm: AppVm, sel: NftSel, profile: Profile, me: Boolean, onClose: () -> Unit, onMore: () -> Unit) {
    val ctx = LocalContext.current
    // Only kind "num" is treated as an anonymous number; any other kind renders as a username.
    val isNum = sel.kind == "num"
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(modifier = Modifier.padding(horizontal = 22.dp).fillMaxWidth().clip(RoundedCornerShape(24.dp))
            .background(card).padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Box(Modifier.height(38.dp).clip(CircleShape).background(card2).clickable(onClick = onClose).padding(horizontal = 12.dp),
                    contentAlignment = Alignment.Center) { IcoWord("close", "Закрыть", 20.dp, textMain) }
            }
            Box(Modifier.size(72.dp).clip(CircleShape).background(Brush.linearGradient(listOf(Blue, Color(0xFF7C5CFF)))),
                contentAlignment = Alignment.Center) { Ico("gift", 34.dp, Color.White) }
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // For a username, any leading @ is removed before UnameText. The texts below use
                // sel.title unchanged.
                if (isNum) AnonText(sel.title, sel.tier, 18.sp) else UnameText(sel.title.removePrefix("@"), sel.tier, 18.sp)
                Text(
                    if (isNum) "коллекционный анонимный номер, принадлежащий"
                    else "коллекционное имя пользователя, принадлежащее",
                    color = textMain, fontSize = 15.sp, textAlign = TextAlign.Center
                )
            }
            Row(
                modifier = Modifier.clip(RoundedCornerShape(50)).background(card2)
                    .padding(start = 5.dp, top = 5.dp, end = 14.dp, bottom = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Avatar(profile.pub, profile.avatar, profile.nick, 30.dp)
                Text(profile.nick, color = textMain, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            }
            Text(
                (if (isNum) "Номер " else "Имя ") + sel.title +
                    " приобретено на MESSENGER.EXAMPLE ${fmtDate(sel.ts)} за ${fmtN(sel.price)} ШК.",
                color = muted, fontSize = 14.sp, textAlign = TextAlign.Center
            )
            // The copy-link action exists only for usernames, and the copied link ends with
            // sel.title as it is.
            if (!isNum) {
                Text("Копировать ссылку", color = blue, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { copyText(ctx, "https://chat.messenger.example/#${sel.title}"); vm.toast("Ссылка скопирована") }.padding(4.dp))
            }
            // The owner always gets the details button. Others see a button only for a listed
            // username, and a listed number shows none. Both labels call onMore.
            if (me || (!isNum && sel.sale > 0)) {
                GBtn(if (me) "Подробнее" else "Открыть на маркете", onClick = onMore)
            }
            Spacer(Modifier.height(4.dp))
        }
    }
}
