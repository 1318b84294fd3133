package app.welmevo.pocket.ui.notes

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.ApiClient
import app.welmevo.pocket.ui.ink.InkPages
import app.welmevo.pocket.ui.reader.ReaderWebView
import java.net.URLEncoder

/**
 * Shows a notebook's notes page in a WebView. The page can ask the host to open
 * an ink page through the "PocketNotesHost" bridge; links off the notes page
 * either close this activity (same host) or go to an external viewer.
 */
class NotesActivity : AppCompatActivity() {

    private lateinit var web: ReaderWebView

    /** The notes page's address: the settings' [ApiClient.KEY_NOTES_URL], else [WEB_BASE]. */
    private val webBase: String by lazy {
        getSharedPreferences(ApiClient.PREFS, MODE_PRIVATE).getString(ApiClient.KEY_NOTES_URL, null)
            ?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: WEB_BASE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = ReaderWebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.builtInZoomControls = false
            settings.setSupportZoom(false)
            settings.textZoom = 100
            webViewClient = NotesWebViewClient()
            addJavascriptInterface(NotesBridge(), "PocketNotesHost")
        }
        setContentView(web)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back walks the page's own history first and closes the activity only when there
                // is none left.
                if (web.canGoBack()) web.goBack() else finish()
            }
        })
        web.loadUrl(notesUrl())
    }

    // Token in the fragment, never the query.
    private fun notesUrl(): String {
        val token = PocketApp.get().auth.token()
        // A missing notebook extra becomes an empty id rather than a null in the URL.
        val id = URLEncoder.encode(intent.getStringExtra(EXTRA_NOTEBOOK_ID).orEmpty(), "UTF-8")
        val base = "$webBase/notes?id=$id"
        // Without a token the URL carries no fragment at all.
        return if (token.isNullOrEmpty()) base
        else base + "#token=" + URLEncoder.encode(token, "UTF-8")
    }

    override fun onResume() {
        super.onResume()
        // Let the page refresh its state when returning to it.
        web.evaluateJavascript("window.pocketNotesReload && window.pocketNotesReload();", null)
    }

    private inner class NotesBridge {
        /** Opens an ink page; JavascriptInterface runs on a binder thread, so
         *  hop to the UI thread. */
        @JavascriptInterface
        fun openInkPage(pageId: String, title: String?) {
            // Blank ids are dropped here, so no ink page is opened for them.
            if (pageId.isBlank()) return
            runOnUiThread {
                startActivity(InkPages.intent(this@NotesActivity, pageId, title))
            }
        }
    }

    private inner class NotesWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // Sub-frame navigations are never intercepted, only top-level ones.
            if (request == null || !request.isForMainFrame) return false
            val url = request.url
            // Non-http(s) schemes are left to the WebView's default handling.
            if (url.scheme != "http" && url.scheme != "https") return false
            if (url.host == Uri.parse(webBase).host) {
                val path = url.path ?: ""
                // Any path starting with "/notes" stays inside this view.
                if (path.startsWith("/notes")) return false
                // Any other page on our host leaves the notes view.
                finish()
                return true
            }
            // With no app to view the link, it is ignored; returning true still keeps it out of
            // this WebView.
            try { startActivity(Intent(Intent.ACTION_VIEW, url)) } catch (_: ActivityNotFoundException) {}
            return true
        }
    }

    override fun onDestroy() {
        // Destroyed before super so the WebView is released while the activity is still alive.
        web.destroy()
        super.onDestroy()
    }

    companion object {
        /** The notes web app's own address, used when the settings name none. */
        private const val WEB_BASE = "https://notes-app.example"
        const val EXTRA_NOTEBOOK_ID = "notebookId"
    }
}
