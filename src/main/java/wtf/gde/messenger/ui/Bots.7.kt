package wtf.gde.messenger.ui

import androidx.compose.foundation.background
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.Conv
import wtf.gde.messenger.Profile

@Composable
fun BotProfileBody(vm: AppVm, p: Profile) {
    // Padding follows verticalScroll, so the side margins scroll with the content.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            Modifier.fillMaxWidth().padding(top = 24.dp, bottom = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Avatar(p.pub, p.avatar, p.nick, 110.dp)
            NameRow(p.nick, null, p.role, null, 24.sp)
            // A blank handle hides the line entirely instead of showing a bare "@".
            if (p.handle.isNotBlank()) Text("@${p.handle}", color = blue, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
        if (p.about.isNotBlank()) {
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(card).padding(14.dp)
            ) {
                Text("О боте", color = muted, fontSize = 12.sp)
                Text(p.about, color = textMain, fontSize = 16.sp)
            }
        }
        // The commands card appears only when at least one command exists.
        if (p.cmds.isNotEmpty()) {
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(card).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Команды", color = muted, fontSize = 12.sp)
                // Each entry is a name/description pair, shown in the iteration order of cmds with
                // a "/" added in front of the name.
                for ((c, d) in p.cmds) {
                    Row(verticalAlignment = Alignment.Top) {
                        Text("/$c", color = blue, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.width(8.dp))
                        Text(d, color = muted, fontSize = 14.sp)
                    }
                }
            }
        }
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(card)
        ) {
            // Each row is independent: a blank owner or a since of zero or less drops only its own
            // row, while the card itself is still drawn.
            if (p.owner.isNotBlank()) KV("Создатель", p.owner)
            // since is stored in seconds
            if (p.since > 0) KV("Создан", SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(p.since * 1000)))
        }
        // The key is copied before closeProfile runs, so the direct conversation opened next uses
        // the key read from this profile.
        GBtn("Написать боту") { val pub = p.pub; vm.closeProfile(); vm.open(Conv('d', pub)) }
        Spacer(Modifier.height(24.dp))
    }
}
