/*
 * Hosts a handwritten page: a WebView loads a bundled sheet whose scripts are served from app
 * assets, and the sheet's script calls back through the AndroidInk bridge to load, save and store
 * ink through an InkStore. That store is given an InkRemote, which pulls and pushes the page
 * through the API. Server replies come back through fromServer, and every outgoing copy goes
 * through withPageFields, so the paper template travels with each push and is taken up from any
 * version-2 reply. A PenController receives lifecycle and focus events. A menu sheet switches
 * paper, starts transcription or shows pen diagnostics.
 */
package app.welmevo.pocket.ui.ink

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.R
import app.welmevo.pocket.ui.pen.InkStore
import app.welmevo.pocket.ui.pen.PenController
import app.welmevo.pocket.ui.reader.ReaderPrefs
import app.welmevo.pocket.ui.reader.ReaderWebView
import app.welmevo.pocket.ui.reader.WebSheets

import java.io.File

import kotlin.text.Regex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Handwritten-page editor: a PDF.js sheet in a WebView with pen input, ink kept
 * in a local file and synced with the server.
 */
class HandwrittenPageActivity : AppCompatActivity() {

    /**
     * Set once in onCreate from the intent; it names the local ink file, and InkRemote uses it to
     * address every request.
     */
    var pageId: String = ""
        private set
    private lateinit var prefs: ReaderPrefs
    private lateinit var webView: ReaderWebView
    private lateinit var statusView: TextView
    private lateinit var titleView: TextView
    private var store: InkStore? = null
    private var pen: PenController? = null
    private var template = "lined"
    /**
     * Built along with the activity, but its callbacks into status, withPageFields and fromServer
     * touch views, so they rely on onCreate having run.
     */
    private val remote = InkRemote(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pageId = intent.getStringExtra(EXTRA_PAGE_ID).orEmpty()
        // Without a page id there is nothing to load or sync, so the activity closes before any
        // view or store exists; later lifecycle callbacks then find pen and store null.
        if (pageId.isEmpty()) return finish()
        setContentView(R.layout.activity_handwritten_page)
        prefs = ReaderPrefs(this)
        webView = findViewById(R.id.hw_webview)
        statusView = findViewById(R.id.hw_status)
        titleView = findViewById(R.id.hw_title)
        titleView.text = intent.getStringExtra(EXTRA_TITLE) ?: "Handwritten page"
        findViewById<ImageButton>(R.id.hw_back).setOnClickListener { finish() }
        findViewById<ImageButton>(R.id.hw_more).setOnClickListener { showMenu() }
        findViewById<ImageButton>(R.id.hw_transcribe)
            .setOnClickListener { transcribe() }
        pen = PenController(
            this,
            webView,
            findViewById(R.id.hw_top_bar),
            findViewById(R.id.hw_pen),
            findViewById(R.id.hw_undo),
            findViewById(R.id.hw_style),
            prefs,
        )
        // Any character other than letters, digits, underscore and hyphen becomes an underscore,
        // so an id like "a/b c" maps to note-ink/a_b_c.json inside the note-ink folder.
        val file = File(filesDir, "note-ink/${pageId.replace(Regex("[^A-Za-z0-9_-]"), "_")}.json")
        // The paper kept with the local copy; the first push would otherwise reset it to the default.
        template = runCatching { Json.parseToJsonElement(file.readText()).jsonObject["template"]!!.jsonPrimitive.content }
            .getOrDefault(template)
        store = InkStore(this, webView, file, remote)
        setUpWebView()
        // Sync starts while the sheet is still loading, not after ready().
        store?.sync()
        pen?.setPenMode(true)
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun setUpWebView() {
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?,
            ): WebResourceResponse? {
                // Only paths under /pdfjs/ are answered from assets; any other request returns
                // null and loads normally.
                val path = request?.url?.path ?: return null
                if (!path.startsWith("/pdfjs/")) return null
                return runCatching {
                    // Names ending in .js are typed as JavaScript and everything else as HTML; a
                    // missing asset makes open throw, which runCatching turns into null.
                    WebResourceResponse(
                        if (path.endsWith(".js")) "text/javascript" else "text/html",
                        "utf-8",
                        assets.open(path.removePrefix("/")),
                    )
                }.getOrNull()
            }
        }
        // Bridge methods are called off the UI thread, so the ones that touch views are posted to
        // it; ready() applies the current paper before telling the pen controller the page is
        // ready.
        webView.addJavascriptInterface(object {
            @JavascriptInterface fun loadInk(): String = store?.load().orEmpty()
            @JavascriptInterface fun saveInk(json: String) { store?.save(json); status("Saved") }
            @JavascriptInterface fun storeInk(json: String) { store?.store(json) }
            @JavascriptInterface fun inkRepainted() = runOnUiThread { pen?.onInkRepainted() }
            @JavascriptInterface
            fun ready() = runOnUiThread { applyTemplate(); pen?.onPageReady() }
        }, "AndroidInk")
        // An https base URL lets the sheet's relative /pdfjs/ requests resolve against it and
        // reach the interceptor above.
        assets.open("pdfjs/sheet.html").bufferedReader().use {
            webView.loadDataWithBaseURL(
                "https://notes.example/",
                it.readText(),
                "text/html",
                "utf-8",
                null,
            )
        }
    }

    /**
     * Posted to the UI thread, so the bridge and InkRemote can call it from any thread.
     */
    fun status(text: String) = runOnUiThread { statusView.text = text }

    private fun applyTemplate() {
        // The guard skips the call while the sheet has not defined pocketSheet; ready() calls this
        // again once it has.
        webView.evaluateJavascript(
            "window.pocketSheet&&pocketSheet.setTemplate('$template')",
            null,
        )
    }

    /**
     * Adds the current paper to the ink JSON, replacing any template key already in local, so both
     * pushes and queued offline writes carry it.
     */
    fun withPageFields(local: JsonObject): JsonObject =
        JsonObject(local + ("template" to JsonPrimitive(template)))

    /**
     * Returns the content only when it is an object with v equal to 2, and null for anything else.
     * A remote template is taken only if it is one of TEMPLATES and differs from the current one:
     * "grid" while showing "lined" switches the paper, while an unknown id is ignored.
     */
    fun fromServer(title: String?, content: JsonElement?): JsonObject? {
        runOnUiThread {
            if (!title.isNullOrBlank()) titleView.text = title
        }
        val json = content as? JsonObject ?: return null
        if (json["v"]?.jsonPrimitive?.intOrNull == 2) {
            val remoteTemplate = json["template"]?.jsonPrimitive?.contentOrNull
            if (remoteTemplate != null && TEMPLATES.any { it.first == remoteTemplate } &&
                remoteTemplate != template) {
                template = remoteTemplate
                runOnUiThread { applyTemplate() }
            }
            return json
        }
        return null
    }

    /**
     * Each TEMPLATES entry becomes a button that reports ('paper', id) to the sheet callback,
     * marked [x] when it is the current paper.
     */
    private fun showMenu() {
        val html = buildString {
            append("<h3>Paper</h3>")
            TEMPLATES.forEach { (id, label) ->
                append("<button class=\"row\" onclick=\"AndroidSheet.act('paper','$id')\">")
                    .append(if (id == template) "[x] " else "[ ] ").append(label).append("</button>")
            }
            append("<h3>Page</h3>")
            append("<button class=\"row\" onclick=\"AndroidSheet.act('open','transcribe')\">")
                .append("Transcribe handwriting").append("</button>")
            append("<button class=\"row\" onclick=\"AndroidSheet.act('open','pendiag')\">Pen diagnostics</button>")
        }
        WebSheets.show(this, WebSheets.chromeHtml(prefs, html)) { kind, id, sheet, _ ->
            sheet.dismiss()
            // Choosing paper seeds the store with an empty version-2 document through ensureLocal,
            // then asks for a sync with no delay so the new template is pushed.
            if (kind == "paper") {
                template = id
                applyTemplate()
                store?.ensureLocal("""{"v":2,"pages":{},"del":{}}""")
                store?.scheduleSync(0L)
            } else if (id == "transcribe") transcribe()
            else if (id == "pendiag") pen?.showDiagnostics(
                listOfNotNull(store?.statusLine(), "paper: $template"),
            )
        }
    }

    private fun transcribe() {
        // The count comes back as a script result string; anything that is not a plain integer
        // counts as zero, and then nothing is uploaded.
        webView.evaluateJavascript("window.pocketInk&&pocketInk.strokeCount?pocketInk.strokeCount():0") { raw ->
            val count = raw?.toIntOrNull() ?: 0
            if (count == 0) {
                Toast.makeText(this, "Nothing written on this page yet", Toast.LENGTH_SHORT).show()
                return@evaluateJavascript
            }
            status("Transcribing…")
            // The data URL arrives JSON-encoded, so it is parsed as a JSON string, and the text
            // after the first comma is the base64 PNG.
            webView.evaluateJavascript("window.pocketSheet.recognitionPng()") { dataUrl ->
                lifecycleScope.launch {
                    // Decoding and upload run on the IO dispatcher; the success and failure
                    // handlers run back in the lifecycle scope, which is cancelled when the
                    // activity is destroyed.
                    withContext(Dispatchers.IO) {
                        runCatching {
                            val base64 = Json.parseToJsonElement(dataUrl).jsonPrimitive.content
                                .substringAfter(",")
                            val bytes = Base64.decode(base64, Base64.DEFAULT)
                            val part = MultipartBody.Part.createFormData(
                                "image",
                                "page.png",
                                bytes.toRequestBody("image/png".toMediaType()),
                            )
                            // The returned text only decides which status is shown; it is not
                            // displayed or stored here.
                            PocketApp.get().api.pocket.recognizeNotePage(pageId, part).text
                        }
                    }.onSuccess { text ->
                        status(if (text.isBlank()) "No handwriting found" else "Transcribed")
                    }.onFailure {
                        // Any error from parsing, decoding or the request lands here, and its
                        // message is shown in the toast when present.
                        status("Transcription failed")
                        Toast.makeText(this@HandwrittenPageActivity, it.message ?: "Transcription failed", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        pen?.onWindowFocusChanged(hasFocus)
    }

    override fun onResume() { super.onResume(); pen?.onResume() }

    override fun onPause() {
        super.onPause()
        pen?.onPause()
        // Hands pending ink to the store each time the activity leaves the foreground.
        store?.flush()
    }

    override fun onDestroy() { pen?.onDestroy(); super.onDestroy() }

    companion object {
        private const val EXTRA_PAGE_ID = "page_id"
        private const val EXTRA_TITLE = "title"
        /**
         * The ids are what the sheet receives and what fromServer accepts; the labels only appear
         * in the menu.
         */
        private val TEMPLATES = listOf("lined" to "Lined", "blank" to "Blank", "grid" to "Grid", "dots" to "Dots")

        /**
         * A null title is allowed; onCreate then shows the default caption.
         */
        fun intent(context: Context, pageId: String, title: String?) =
            Intent(context, HandwrittenPageActivity::class.java)
                .putExtra(EXTRA_PAGE_ID, pageId)
                .putExtra(EXTRA_TITLE, title)
    }
}
