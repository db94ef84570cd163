/*
 * Posts a text message, optionally as a reply, and swaps the optimistic pending entry pid for the
 * server's result. Every outcome removes the pending entry. A rejection or non-auth failure hands
 * the text back through fail. Success merges the returned message, advances seq, scrolls and
 * reloads threads.
 */
package wtf.gde.messenger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun sendText(
    t: String,
    reply: Int,
    s: ConvState,
    vm: AppVm,
    fail: (String) -> Unit,
    c: Conv,
    pid: Int
) {
    try {
        val body = JSONObject().put("kind", "text").put("text", t)
        if (reply > 0) body.put("reply", reply)
        // The request runs on the IO dispatcher.
        val d = withContext(Dispatchers.IO) { Net.post(c.base, body) }
        val m = d.o("msg")
        // It counts as a rejection only when no msg came back; an error alongside a msg is treated
        // as success.
        if (d.has("error") && m == null) {
            // сервер отклонил — убрать optimistic-сообщение, тост
            s.pend = s.pend.filter { it.id != pid }
            vm.toast(d.optString("error")); fail(t)
            return
        }
        if (m != null) s.merge(listOf(m))
        // свапаем optimistic → серверная версия
        s.pend = s.pend.filter { it.id != pid }
        // maxOf keeps seq from moving backwards, and a missing seq reads as 0.
        s.seq = maxOf(s.seq, d.optInt("seq", 0))
        s.scrollTick++
        if (c.t == 'g') vm.markSeenG()
        vm.loadThreads()
    } catch (_: AuthException) { s.pend = s.pend.filter { it.id != pid }; vm.dropSession() }
    catch (e: Exception) { s.pend = s.pend.filter { it.id != pid }; vm.toast(e.message ?: "Не отправилось"); fail(t) }
}
