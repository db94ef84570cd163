/*
 * Crops the picked image off the main thread, then uploads it as JPEG for the encoded bot id. Both
 * callbacks clear busy. The first one toasts its message; the second passes its result to st.apply
 * and clears cached avatars.
 */
package wtf.gde.messenger.ui

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import wtf.gde.messenger.AppVm
import wtf.gde.messenger.uploadTo

internal suspend fun pickBotAvatar(vm: AppVm, st: BotsState, id: String, ctx: android.content.Context, u: Uri) {
  val bytes = kotlinx.coroutines.withContext(Dispatchers.Default) { botCrop(ctx, u) } ?: return vm.toast("Не удалось прочитать фото")
  st.busy = true
  vm.uploadTo("/api/mod/bot/avatar?id=" + java.net.URLEncoder.encode(id, "UTF-8"), bytes, "image/jpeg", { st.busy = false; vm.toast(it) }, { st.busy = false; st.apply(it); AvatarCache.clear() })
}
