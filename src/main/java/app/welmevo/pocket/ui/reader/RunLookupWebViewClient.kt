/*
 * Marks the lookup WebView ready once its page loads, then runs any script queued before that.
 */
package app.welmevo.pocket.ui.reader

import android.webkit.WebView
import android.webkit.WebViewClient
import kotlin.jvm.internal.Ref

internal fun runLookupWebViewClient(ready: Ref.BooleanRef, queued: Ref.ObjectRef<String?>, wv: WebView) = object : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        ready.element = true
        queued.element?.let { wv.evaluateJavascript(it, null) }
        // Clearing it keeps the script from running again on a later page load.
        queued.element = null
    }
}
