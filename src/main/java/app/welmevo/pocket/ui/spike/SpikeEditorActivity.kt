package app.welmevo.pocket.ui.spike

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import app.welmevo.pocket.BuildConfig
import app.welmevo.pocket.ui.reader.ReaderWebView

/**
 * Hosts the web client's `/spike-editor` page in a [ReaderWebView].
 *
 * Debug builds may load another page through the `url` intent extra, limited to
 * [ALLOWED_HOSTS]; every other case loads [DEFAULT_URL].
 */
class SpikeEditorActivity : AppCompatActivity() {

    private lateinit var web: ReaderWebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val target = resolveUrl(intent.getStringExtra("url"))

        web = ReaderWebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
        }
        setContentView(web)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            builtInZoomControls = false
            setSupportZoom(false)
            // Keeps page text at its CSS size whatever the system font scale.
            textZoom = 100
        }

        // With a plain WebViewClient, link navigation stays inside this WebView instead of opening
        // an external browser.
        web.webViewClient = WebViewClient()
        web.webChromeClient = object : WebChromeClient() {
            // Forward web-side console output to logcat.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Log.i(TAG, "${consoleMessage.message()} @${consoleMessage.lineNumber()}")
                // Returning true marks the message handled, so WebView does not log it a second
                // time.
                return true
            }
        }

        // Allow remote inspection via `chrome://inspect` in debug builds.
        if (BuildConfig.DEBUG) {
            // This switch is process-wide, so it also covers every other WebView in the app.
            WebView.setWebContentsDebuggingEnabled(true)
        }

        web.loadUrl(target)
    }

    /**
     * Resolve which URL to render. By default this is [DEFAULT_URL]; debug builds
     * may override it via the `url` intent extra (for example a local dev server
     * reached from the emulator at 10.0.2.2).
     */
    private fun resolveUrl(requested: String?): String {
        // A missing extra or a release build always loads DEFAULT_URL, whatever the extra holds.
        if (requested == null || !BuildConfig.DEBUG) return DEFAULT_URL

        // Only ever allow navigation to an explicitly allowed host. The intent
        // extra is an unvalidated launch parameter. The original requested string
        // is returned, not a re-serialized parse.
        val requestedHost = runCatching { Uri.parse(requested).host }.getOrNull()
        // The host of a string without one is null, which is never in ALLOWED_HOSTS. The match is
        // exact, so any other host also falls back to DEFAULT_URL.
        return if (requestedHost in ALLOWED_HOSTS) requested else DEFAULT_URL
    }

    override fun onDestroy() {
        web.destroy()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "SpikeEditor"

        /** The web client's own spike-editor route. */
        private const val DEFAULT_URL = "https://reader.example/spike-editor"

        /** Hosts a debug override may navigate to: the default host plus local-dev hosts. */
        private val ALLOWED_HOSTS = setOf("localhost", "127.0.0.1", "10.0.2.2", "reader.example")
    }
}
