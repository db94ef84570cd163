/*
 * After the page loads, calls the page's snap function for each gift id on a timed schedule.
 * Results longer than 40 characters that do not start with an error marker are stored in GiftSnap
 * with their quotes removed. A client whose rev no longer matches does nothing.
 */
package wtf.gde.messenger.ui

import android.webkit.WebView
import android.webkit.WebViewClient

import org.json.JSONObject

class GiftSnapHostWebViewClient internal constructor(private val rev: Int) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String?) {
        if (GiftSnap.rev != rev) return
        GiftSnap.web = view; GiftSnap.ready = true
        fun snapAll(onlyMissing: Boolean) {
            for (gid in GiftStore.order) {
                // Ids already stored are skipped only when rev is 0; otherwise every pass snaps
                // all ids again.
                if (onlyMissing && GiftSnap.map.containsKey(gid) && rev == 0) continue
                view.evaluateJavascript("snap(${JSONObject.quote(gid)},256,0.6)") { r -> if (r != null && r.length > 40 && !r.startsWith("\"err")) GiftSnap.put(gid, r.trim('"')) }
            }
        }
        view.postDelayed({ snapAll(false) }, 400); view.postDelayed({ snapAll(false) }, 1800)
        view.postDelayed({ snapAll(true) }, 3500); view.postDelayed({ snapAll(true) }, 7000)
        // Sixteen more passes, 3.5 s apart, after the 7 s pass; the last runs at 7000 + 16×3500 =
        // 63000 ms.
        for (k in 1..16) view.postDelayed({ snapAll(true) }, 7000L + k * 3500L)
    }
}
