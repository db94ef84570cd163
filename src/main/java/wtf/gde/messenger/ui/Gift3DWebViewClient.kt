/*
 * Reports a failed page through onFail when a main-frame load error arrives before the page has
 * finished, or when the page's g3ok check yields 0.
 */
package wtf.gde.messenger.ui

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class Gift3DWebViewClient internal constructor(private val st: G3State, private val onFail: () -> Unit) : WebViewClient() {
    override fun onReceivedError(v: WebView, r: WebResourceRequest, e: WebResourceError) {
        if (r.isForMainFrame && !st.ready) onFail()
    }
    override fun onPageFinished(view: WebView, url: String?) {
        // Setting ready first means later main-frame errors no longer call onFail.
        st.ready = true
        if (st.js.isNotEmpty()) view.evaluateJavascript(st.js, null)
        // If g3ok is not defined, the expression also returns 0, so onFail fires.
        view.evaluateJavascript("(typeof g3ok==='function')?g3ok():0") { r -> if (r != null && r.trim() == "0") onFail() }
    }
}
