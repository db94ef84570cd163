package wtf.gde.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.Profile

@Composable
private fun NftModal(vm: AppVm, sel: NftSel, profile: Profile, me: Boolean, onClose: () -> Unit, onMore: () -> Unit) {
    val ctx = LocalContext.current
    // Any kind other than "num" is treated as a username.
    val isNum = sel.kind == "num"
    // Turning off the platform default width lets the card size itself: it fills the screen width
    // minus the 22dp side margins added below.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Modifier order matters here: the first padding sits outside the clip and background and
        // forms the margin, while the padding after background is the card's inner spacing.
        Column(modifier = Modifier.padding(horizontal = 22.dp).fillMaxWidth().clip(RoundedCornerShape(24.dp))
            .background(card).padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Box(Modifier.size(38.dp).clip(CircleShape).background(card2).clickable(onClick = onClose),
                    contentAlignment = Alignment.Center) { Ico("close", 20.dp, textMain) }
            }
            Box(Modifier.size(72.dp).clip(CircleShape).background(Brush.linearGradient(listOf(Color(0xFF3E8EF7), Color(0xFF7C5CFF)))),
                contentAlignment = Alignment.Center) { Ico("gift", 34.dp, Color.White) }
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Only usernames drop a leading "@"; a title without one passes through unchanged.
                if (isNum) AnonText(sel.title, sel.tier, 18.sp) else UnameText(sel.title.removePrefix("@"), sel.tier, 18.sp)
                Text(
                    if (isNum) "коллекционный анонимный номер, принадлежащий"
                    else "коллекционное имя пользователя, принадлежащее",
                    color = textMain, fontSize = 15.sp, textAlign = TextAlign.Center
                )
            }
            // RoundedCornerShape(50) takes a percent, so this owner chip is pill-shaped.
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
            // Only usernames get a link; the title goes into the fragment exactly as stored.
            if (!isNum) {
                Text("Копировать ссылку", color = blue, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { copyText(ctx, "https://chat.messenger.example/#${sel.title}"); vm.toast("Ссылка скопирована") }.padding(4.dp))
            }
            // The owner always sees this button, labelled "Подробнее". Others see it only for a
            // username with a positive sale value.
            if (me || (!isNum && sel.sale > 0)) {
                GBtn(if (me) "Подробнее" else "Открыть на маркете", onClick = onMore)
            }
            // This adds to the 14dp spacing, so the gap below the last item is 14 + 4 + 16 = 34dp.
            Spacer(Modifier.height(4.dp))
        }
    }
}
