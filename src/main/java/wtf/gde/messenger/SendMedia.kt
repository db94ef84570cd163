/*
 * Uploads outgoing media items one request at a time, attaching the caption only to the first
 * item. vm.uploading counts uploads in progress. A server error or other failure shows a toast and
 * moves on to the next item, but an AuthException ends the loop and drops the session.
 */
package wtf.gde.messenger

internal suspend fun sendMedia(items: List<AppVm.Outgoing>, vm: AppVm, cap: String, c: Conv) = try {
    items.forEachIndexed { i, o ->
        vm.uploading++
        try {
            val q = "?cap=${vm.enc(if (i == 0) cap else "")}&w=${o.w}&h=${o.h}" +
                "&dur=${o.dur}${vm.convQ(c)}"
            val d = vm.uploadRetry("/api/mod/att$q", o.bytes, o.mime)
            // A non-blank error field means this item was refused; otherwise the reply is applied
            // as a sent message.
            if (d.s("error").isNotBlank()) vm.toast(d.s("error"))
            else vm.applySent(c, d)
        } catch (e: AuthException) { throw e }
        catch (e: Exception) { vm.toast(e.message ?: "Не отправилось") }
        vm.uploading--
    }
} catch (_: AuthException) { vm.dropSession(); vm.uploading-- }
