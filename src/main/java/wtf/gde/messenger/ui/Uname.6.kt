package wtf.gde.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.Profile

@Composable
fun ProfileIds(vm: AppVm, p: Profile, me: Boolean) {
    val ctx = LocalContext.current
    // Выбранный NFT (ник или номер) → модалка NftModal.
    var sel by remember { mutableStateOf<NftSel?>(null) }
    // Ник, детали которого открыты в UnameDetailLoader.
    var detail by remember { mutableStateOf<String?>(null) }
    // Открыт ли экран деталей анонимного номера.
    var numDetail by remember { mutableStateOf(false) }
    // Lowercased so the check at the handle is case-insensitive, matching the equals(..., true)
    // filter below.
    val nft = p.unames.map { it.name.lowercase() }.toSet()   // ники из unames в нижнем регистре
    // Drops the entry equal to the handle, ignoring case, so the handle is never listed twice.
    val others = p.unames.filterNot { it.name.equals(p.handle, true) }
    // Нет ни одного id → ничего не рисуем.
    if (p.handle.isBlank() && others.isEmpty() && p.anon == null) return

    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Card)) {
        // ── Строка 1: ники ──
        if (p.handle.isNotBlank() || others.isNotEmpty()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The plural label is used when only extra names exist and there is no handle.
                Text(if (p.handle.isBlank()) "Имена пользователя" else "Имя пользователя",
                    color = Muted, fontSize = 12.sp)
                androidx.compose.foundation.layout.FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    if (p.handle.isNotBlank()) {
                        val isNft = p.handle.lowercase() in nft
                        Text("@" + p.handle,
                            modifier = Modifier.clickable {
                                // Tapping the handle opens the NFT modal only when it matches an
                                // entry in unames, ignoring case; otherwise it copies the profile
                                // link instead.
                                val r = p.unames.firstOrNull { it.name.equals(p.handle, true) }
                                if (isNft && r != null) sel = NftSel("uname", r.name, "@" + r.name, r.tier, r.ts, r.price, r.sale)
                                else { copyText(ctx, profileLink(p.handle)); vm.toast("Ссылка скопирована") }
                            },
                            color = Blue, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    }
                    if (p.handle.isNotBlank() && others.isNotEmpty()) Text("а также", color = Muted, fontSize = 15.sp)
                    // A comma follows every name but the last, e.g. three names give "@a," "@b,"
                    // "@c".
                    others.forEachIndexed { i, o ->
                        Text("@" + o.name + (if (i < others.size - 1) "," else ""),
                            modifier = Modifier.clickable { sel = NftSel("uname", o.name, "@" + o.name, o.tier, o.ts, o.price, o.sale) },
                            color = Blue, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            // The copy button appears only for the handle; extra names can only be tapped.
            if (p.handle.isNotBlank()) Box(Modifier.clickable { copyHandle(ctx, p, vm) }.padding(4.dp)) {
                Ico("copy", 20.dp, Blue)
            }
        }
        }
        // ── Строка 2: анонимный номер + бейдж уровня + копия ──
        p.anon?.let { a ->
            if (p.handle.isNotBlank() || others.isNotEmpty()) Box(Modifier.fillMaxWidth().height(1.dp).background(Card2))
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Анонимный номер", color = Muted, fontSize = 12.sp)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Тап по номеру → модалка NFT.
                        Box(Modifier.clickable { sel = NftSel("num", a.num, a.fmt, a.tier, a.ts, a.price, 0) }) {
                            AnonText(a.fmt, a.tier, 16.sp)
                        }
                        // A tier missing from TIER_NAMES gives an empty label, but the chip is
                        // still drawn in its tier colour.
                        GiftChip(TIER_NAMES[a.tier] ?: "", tierColor(a.tier))
                    }
                }
                Box(Modifier.clickable { copyAnon(ctx, a, vm) }.padding(4.dp)) {
                    Ico("copy", 20.dp, Blue)
                }
            }
        }
    }

    // Модалки: NFT (ник/номер), детали ника, детали номера.
    sel?.let { s ->
        NftModal(vm, s, p, me, onClose = { sel = null }, onMore = { nftMore(me, s, vm, { sel = it }, { numDetail = it }, { detail = it }) })
    }
    detail?.let { dt -> UnameDetailLoader(vm, dt, onClose = { detail = null }) }
    // The number details open only while p.anon is non-null; if anon becomes null, numDetail stays
    // set but nothing is drawn.
    p.anon?.let { a -> if (numDetail) AnonDetailLoader(vm, a.num, onClose = { numDetail = false }) }
}
