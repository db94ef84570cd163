/*
 * Shows a full-screen bug-report form and sends the trimmed text, with app and platform context,
 * to "/api/mod/bug" through the view model. Two remembered states drive it: the draft text and a
 * busy flag. Sending is possible only when the text passes a length check and no request is
 * pending. The second callback also closes the sheet.
 */
package wtf.gde.messenger.ui

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import wtf.gde.messenger.AppVm

/* ===================== BUG REPORT ===================== */
@Composable fun BugSheet(vm: AppVm, version: String, onClose: () -> Unit) {
    var text by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    FullSheet("Сообщить о баге", onClose) {
        Column(Modifier.fillMaxSize().padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text("Опиши, что пошло не так: где это случилось и что ты делал(а). " +
                "Сообщение увидят администраторы и сооснователи.", color = muted, fontSize = 14.sp)
            // An edit that would push the text past 1500 characters is dropped whole, so pasting
            // 1600 characters leaves the previous text unchanged.
            Field(text, { if (it.length <= 1500) text = it }, "Что сломалось?", Modifier.fillMaxWidth().heightIn(min = 140.dp), false)
            Text("${text.length} / 1500", color = dim, fontSize = 12.sp)
            // Length is counted after trimming, so "   abc  " counts as 3 and the button stays
            // disabled; busy also blocks repeat taps while a request is pending.
            val ok = text.trim().length >= 5 && !busy
            Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                .background(if (ok) blue else card2)
                .clickable(enabled = ok) {
                    // Set before the call so the button disables at once; both callbacks reset it.
                    busy = true
                    // Context sent alongside the text: "p" is "android", "v" is the
                    // caller-supplied version, and "os" is "Android " followed by the device
                    // release string.
                    val ctx = JSONObject().put("p", "android").put("v", version)
                        .put("os", "Android " + Build.VERSION.RELEASE)
                    vm.call("/api/mod/bug", JSONObject().put("text", text.trim()).put("ctx", ctx),
                        { busy = false; vm.toast(it) },
                        { busy = false; vm.toast("Спасибо! Сообщение отправлено"); onClose() }
                    )
                }.padding(vertical = 14.dp),
                contentAlignment = Alignment.Center
            ) { Text(if (busy) "Отправка…" else "Отправить", color = if (ok) Color.White else muted,
                fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
        }
    }
}
