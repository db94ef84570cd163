package wtf.gde.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.Conv

@Composable
fun BotsScreen(vm: AppVm, onClose: () -> Unit) {
    val st = remember { BotsState() }
    var creating by remember { mutableStateOf(false) }
    var detail by remember { mutableStateOf<String?>(null) }
    val uri = LocalUriHandler.current
    // Keyed on Unit, so the load runs once when the screen enters composition, not on every
    // recomposition. The remembered state keeps the result while the screen stays shown.
    LaunchedEffect(Unit) { st.load(vm) }
    FullSheet("Мои боты", onClose) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Intro.
            Column(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Ico("bot", 38.dp, blue)
                Text("Свои боты и API", color = textMain, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("Создай бота, получи токен и пиши для него код по простому REST API. Можно до ${st.max} ботов на человека.",
                    color = muted, fontSize = 14.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 12.dp))
            }
            // Requires loaded as well as an empty list, so "no bots" does not flash before the
            // first load finishes.
            if (st.items.isEmpty() && st.loaded) {
                Text("Ботов пока нет", color = muted, fontSize = 15.sp,
                    textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
            }
            if (st.items.isNotEmpty()) {
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(card)) {
                    st.items.forEach { bo ->
                        Row(Modifier.fillMaxWidth().clickable { detail = bo.id }
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Avatar(bo.pub, bo.avatar, bo.name, 44.dp)
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(bo.name, color = textMain, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text("@${bo.username}", color = blue, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            // The queue chip appears only for a positive pending count; zero or
                            // negative shows nothing.
                            if (bo.pending > 0) {
                                GiftChip("${bo.pending} в очереди", warn)
                                Spacer(Modifier.width(8.dp))
                            }
                            Ico("chv", 16.dp, muted)
                        }
                    }
                }
            }
            // Create — disabled at the per-owner limit.
            GBtn(if (st.left > 0) "Создать бота" else "Лимит — ${st.max} бота", enabled = st.left > 0,
                onClick = { creating = true })
            // Chat with @BotFather.
            GBtn("Чат с @BotFather", kind = 1,
                onClick = { onClose(); vm.open(Conv('d', "BOTFATHER")) })
            // Link to the API documentation.
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .clickable {
                    // A blank docs value falls back to the built-in address. openUri throws when
                    // no app can handle the link, so the exception is caught and the tap does
                    // nothing instead of crashing.
                    try { uri.openUri(st.docs.ifBlank { "https://chat.messenger.example/botapi/docs" }) } catch (_: Exception) {}
                }.padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                Ico("doc", 18.dp, blue)
                Spacer(Modifier.width(8.dp))
                Text("Документация по API", color = blue, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
    // On success the create sheet closes and the detail sheet opens for the returned id, so the
    // new bot is shown right away.
    if (creating) BotNewSheet(vm, st, { creating = false }, { id -> creating = false; detail = id })
    detail?.let { id ->
        BotDetail(vm, st, id, {
            detail = null
        }, { pub -> detail = null; onClose(); vm.open(Conv('d', pub)) })
    }
}
