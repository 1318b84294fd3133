/*
 * Hands a slug picked in page script to a Kotlin callback.
 */
package app.welmevo.pocket.ui.reader

import android.webkit.JavascriptInterface
import android.webkit.WebView

class FontPickerBridge internal constructor(
    private val webView: WebView,
    private val onPickCallback: (String) -> Unit,
) {
    @JavascriptInterface
    fun onPick(slug: String) {
        // Script bridge calls arrive off the UI thread, so this moves back onto it.
        webView.post { onPickCallback(slug) }
    }
}
