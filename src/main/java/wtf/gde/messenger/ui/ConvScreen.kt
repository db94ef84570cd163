package wtf.gde.messenger.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.Conv
import wtf.gde.messenger.Person

// Helpers of the conversation screen: the jump-to-message scroll, the media and voice-recording
// handlers, the header and profile click handlers, and the mention helpers.

fun jumpToMsg(list: List<Row2>, scope: CoroutineScope, vm: AppVm, ls: LazyListState, id: Int) {
    val i = list.indexOfFirst { r -> r is Row2.M && r.m.id == id }
    // An index of -1 means the message is not among the loaded rows.
    if (i >= 0) scope.launch { ls.animateScrollToItem(i) }
    else vm.toast("Это сообщение глубже загруженной истории")
}

private fun onMediaPicked(scope: CoroutineScope, ctx: Context, vm: AppVm, input: MutableState<String>, uris: List<Uri>) {
    // An empty selection starts no work.
    if (uris.isNotEmpty()) scope.launch { pickMediaUris(ctx, uris, vm, input) }
}

private fun onVoiceResult(ctx: Context, vm: AppVm, rec: MutableState<VoiceRecorder?>, ok: Boolean) {
    if (ok) {
        val r = VoiceRecorder(ctx)
        if (r.start()) rec.value = r else vm.toast("Не удалось включить микрофон")
    } else vm.toast("Нужен доступ к микрофону")
}

private fun startRec(ctx: Context, micPerm: ManagedActivityResultLauncher<String, Boolean>, vm: AppVm, rec: MutableState<VoiceRecorder?>) {
    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        // Without permission, nothing is recorded here; onVoiceResult starts the recorder once the
        // request is granted.
        micPerm.launch(Manifest.permission.RECORD_AUDIO); return
    }
    val r = VoiceRecorder(ctx)
    if (r.start()) rec.value = r else vm.toast("Не удалось включить микрофон")
}

/** Finish recording and send the voice message; too short a recording is only reported. */
private fun sendRec(vm: AppVm, rec: MutableState<VoiceRecorder?>, r: VoiceRecorder) {
    val res = r.finish()
    // Cleared before the result is checked, so a too-short recording also leaves the recorder
    // state empty.
    rec.value = null
    if (res == null) vm.toast("Слишком коротко")
    else vm.sendVoice(res.bytes, res.dur, res.peaks)
}

// Header tap: a 'p' conversation opens the group info, a 'd' conversation opens the profile.
private fun onHeaderClick(c: Conv, vm: AppVm, groupInfo: MutableState<Boolean>) {
    if (c.t == 'p') groupInfo.value = true
    else if (c.t == 'd') vm.openProfile(c.id)
}

private fun onProfileClick(vm: AppVm, c: Conv) {
    vm.openProfile(c.id)
}

// @-mention autocomplete over the composer. `mnFrag` returns the fragment matched by `mnRe`
// minus the '@' when it starts a word, `onMentionPick` rewrites the input with the chosen
// handle and clears the picker list.
private fun mnFrag(mnRe: Regex, input: MutableState<String>): String? {
    val m = mnRe.find(input.value) ?: return null
    // Only a match at the start of the text or after whitespace or '(' counts, so "mail@x" gives
    // null.
    if (m.range.first > 0) {
        val p = input.value[m.range.first - 1]
        if (!p.isWhitespace() && p != '(') return null
    }
    // Drops the first character of the match, the '@'.
    return m.value.drop(1)
}

/** Drop the matched "@frag" and append "@handle " (the person's key when the handle is blank). */
private fun onMentionPick(mnRe: Regex, p: Person, input: MutableState<String>, mnItems: MutableState<List<Person>>) {
    val m = mnRe.find(input.value)
    // The same first match as in mnFrag is used, and everything from its start to the end of the
    // input is replaced.
    if (m != null) input.value = input.value.substring(0, m.range.first) +
        "@" + (if (p.handle.isBlank()) p.pub else p.handle) + " "
    mnItems.value = emptyList()
}
