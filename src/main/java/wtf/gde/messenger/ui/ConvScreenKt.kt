package wtf.gde.messenger.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.io.readBytes
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.Msg

private fun sendStickerAndClose(vm: AppVm, d: StickerDef, stk: MutableState<Boolean>) {
    vm.sendSticker(d.id); stk.value = false
}

private fun sendRecording(recNow: VoiceRecorder, vm: AppVm, rec: MutableState<VoiceRecorder?>) {
    sendRec(vm, rec, recNow)
}

private fun pauseRecording(recNow: VoiceRecorder, vm: AppVm, rec: MutableState<VoiceRecorder?>, draft: MutableState<VoiceRecorder.Draft?>) {
    val dr = recNow.pause()
    // The recorder is cleared even when pause returns no draft, so a short take is dropped.
    rec.value = null
    if (dr == null) vm.toast("Слишком коротко") else { draft.value = dr }
}

private fun sendDraft(draftNow: VoiceRecorder.Draft, vm: AppVm, draft: MutableState<VoiceRecorder.Draft?>) {
    val b = try { draftNow.file.readBytes() } catch (e: Exception) { ByteArray(0) }
    // The file is deleted and the draft cleared before the size check, so the draft is dropped
    // even when sending fails. A read error gives an empty array, which then fails the 800-byte
    // check.
    draftNow.file.delete(); draft.value = null
    // Too small a file means the recording failed
    if (b.size > 800) vm.sendVoice(b, draftNow.dur, draftNow.peaks) else vm.toast("Запись не получилась")
}

private fun onInputChanged(vm: AppVm, input: MutableState<String>, it: String) {
    input.value = it; if (it.isNotEmpty()) vm.typing()
}

private fun onSendClick(
    can: Boolean,
    isBot: Boolean,
    vm: AppVm,
    editing: MutableState<Msg?>,
    ctx: Context,
    micPerm: ManagedActivityResultLauncher<String, Boolean>,
    rec: MutableState<VoiceRecorder?>,
    input: MutableState<String>,
    reply: MutableState<Msg?>,
    stk: MutableState<Boolean>,
) {
    // If the failure callback gets text, it puts that text back only while the input is still
    // blank, so it never overwrites newly typed text. With no reply, 0 is sent as the reply id.
    val e = editing.value
    // When there is nothing to send, the button starts recording instead, but not while editing or
    // in a bot chat.
    if (!can) { if (e == null && !isBot) startRec(ctx, micPerm, vm, rec) }
    else if (e != null) vm.edit(e.id, input.value) { editing.value = null; input.value = "" }
    else { vm.send(input.value, reply.value?.id ?: 0, { input.value = ""; reply.value = null }, { t -> if (input.value.isBlank()) { input.value = t } }); stk.value = false }
}

private fun onCircleSend(vm: AppVm, circleOn: MutableState<Boolean>, bytes: ByteArray, dur: Int) {
    circleOn.value = false; vm.sendCircle(bytes, dur)
}

@Composable
fun MenuItem(icon: String, label: String, color: Color = textMain, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 18.dp, vertical = 13.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon is tinted blue only when the label uses the default color. Otherwise it matches
        // the label.
        Ico(icon, 22.dp, if (color == textMain) blue else color); Spacer(Modifier.width(14.dp))
        Text(label, color = color, fontSize = 17.sp)
    }
}
