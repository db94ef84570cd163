/*
 * Uploads a channel post's attachments one after another through vm.uploadRetry, holding
 * vm.uploading raised for each item while it is in flight. Server error strings and exceptions
 * other than AuthException only show a toast, so the loop carries on, and done runs after the last
 * item, or at once for an empty list.
 */
package wtf.gde.messenger

// ---------- channel attachments ----------

// Uploads each item in turn; an auth failure drops the session and stops the
// batch without calling done.
suspend fun uploadChannel(
    vm: AppVm,
    items: List<AppVm.Outgoing>,
    cid: String,
    pid: Int,
    done: () -> Unit,
) {
    items.forEachIndexed { i, o ->
        vm.uploading += 1
        try {
            // Index i is sent as n, so the third item goes out as n=2; only cid passes through
            // vm.enc.
            val q =
                "?ch=" +
                    vm.enc(cid) +
                    "&post=" +
                    pid +
                    "&n=" +
                    i +
                    "&w=" +
                    o.w +
                    "&h=" +
                    o.h +
                    "&dur=" +
                    o.dur
            val path = "/api/mod/att$q"
            val d = vm.uploadRetry(path, o.bytes, o.mime)
            d.s("error").takeIf { it.isNotBlank() }?.let { vm.toast(it) }
        } catch (_: AuthException) {
            vm.dropSession()
            vm.uploading -= 1
            return
        } catch (e: Exception) {
            vm.toast(e.message ?: "Не загрузилось")
        }
        vm.uploading -= 1
    }
    done()
}
