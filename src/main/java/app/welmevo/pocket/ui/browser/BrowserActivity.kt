package app.welmevo.pocket.ui.browser

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import app.welmevo.pocket.R
import app.welmevo.pocket.data.offline.ArticleTouch
import app.welmevo.pocket.databinding.ActivityBrowserBinding
import app.welmevo.pocket.ui.reader.ReaderPrefs
import app.welmevo.pocket.ui.reader.ReaderSwitch
import app.welmevo.pocket.ui.theme.PocketTheme
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.json.JSONTokener

/**
 * In-app browser on the platform WebView: the same screen as [GeckoBrowserActivity] (URL bar,
 * back, reader toggle, save button) with the page captured by the WebView's own JavaScript.
 * Saving waits for the page's text to settle, captures the rendered DOM, re-scrapes an article
 * already in the library, and falls back to saving the URL alone; the save state shows on the
 * button and the status line.
 */
class BrowserActivity : AppCompatActivity() {

    /** The save button's states, each with its icon, colour and status text. */
    enum class SaveState { IDLE, SAVING, SAVED, ERROR }

    lateinit var binding: ActivityBrowserBinding
    private var currentUrl: String? = null
    private var savedId: String? = null        // saved article (save/improve) — any kind
    private var savedForUrl: String? = null
    private var savedKind: String? = null
    internal var readerAfterSave = false
    private var saveState = SaveState.IDLE
    private var pendingAutoSave = false
    private var autoSaved = false          // auto-save already triggered for this activity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBrowserBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyChromeTheme()

        binding.browserWebview.settings.javaScriptEnabled = true
        binding.browserWebview.settings.domStorageEnabled = true
        binding.browserWebview.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                currentUrl = url
                binding.browserUrlInput.setText(url)
                binding.browserProgress.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String) {
                binding.browserProgress.visibility = View.GONE
                // A page that loaded counts as opened.
                ArticleTouch.touchUrl(url)
                // Auto-save once per activity; the save itself waits for the page to settle.
                if (pendingAutoSave && !autoSaved) save()
            }
        }

        binding.browserBack.setOnClickListener {
            // With no history left, back leaves the browser.
            if (binding.browserWebview.canGoBack()) binding.browserWebview.goBack() else finish()
        }
        binding.browserUrlInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                val input = binding.browserUrlInput.text.toString().trim()
                if (input.isNotEmpty()) load(if (input.startsWith("http")) input else "https://$input")
                true
            } else false
        }
        binding.browserSaveFab.setOnClickListener { save() }
        binding.browserReader.setOnClickListener { switchToReader() }

        intent.getStringExtra(EXTRA_URL)?.let { load(it) }
        pendingAutoSave = intent.getBooleanExtra(EXTRA_AUTO_SAVE, false)
    }

    // Apply the reader theme to this activity's chrome; the save button keeps its state colours.
    private fun applyChromeTheme() {
        val t = PocketTheme.resolve(ReaderPrefs(this))
        window.statusBarColor = t.surface
        WindowCompat.getInsetsController(window, window.decorView)?.isAppearanceLightStatusBars = !t.isDark
        binding.browserUrlBar.setBackgroundColor(t.surface)
        binding.browserUrlInput.setTextColor(t.text)
        binding.browserUrlInput.setHintTextColor(t.textDim)
        binding.browserBack.imageTintList = ColorStateList.valueOf(t.text)
        binding.browserReader.imageTintList = ColorStateList.valueOf(t.text)
        binding.browserSaveStatus.setBackgroundColor(t.surface)
        binding.browserSaveStatus.setTextColor(t.text)
    }

    private fun load(url: String) {
        currentUrl = url
        binding.browserWebview.loadUrl(url)
    }

    /** Shows [s] on the save button and the status line; [msg] replaces the state's own words. */
    internal fun setSaveState(s: SaveState, msg: String? = null) {
        saveState = s
        val (icon, color, words) = when (s) {
            SaveState.IDLE -> Triple(R.drawable.ic_save_arrow, R.color.pocket_fab, R.string.browser_save_label)
            SaveState.SAVING -> Triple(R.drawable.ic_save_arrow, R.color.pocket_fab_saving, R.string.browser_save_in_progress)
            SaveState.SAVED -> Triple(R.drawable.ic_save_check, R.color.pocket_success, R.string.browser_saved)
            SaveState.ERROR -> Triple(R.drawable.ic_save_warning, R.color.pocket_error, R.string.browser_save_failed)
        }
        binding.browserSaveFab.setImageResource(icon)
        binding.browserSaveFab.backgroundTintList = ColorStateList.valueOf(getColor(color))
        binding.browserSaveStatus.text = msg ?: getString(words)
        binding.browserSaveStatus.visibility = if (s == SaveState.IDLE) View.GONE else View.VISIBLE
    }

    /** Saves the page shown; taps while a save is in flight are ignored. */
    private fun save() {
        if (saveState == SaveState.SAVING) return
        // A manual save also counts as the auto-save, so a later page load won't trigger a second
        // one.
        autoSaved = true
        setSaveState(SaveState.SAVING)
        lifecycleScope.launch { waitThenSaveWebView() }
    }

    /**
     * Waits until the page's text stops growing (late scripts may still be building it), reading
     * it at most [SETTLE_READS] times, [SETTLE_MS] apart; then captures the rendered page, feeds it
     * to the server's page cache and saves it. A page that can't be read is saved by its URL.
     */
    internal suspend fun waitForContentThenSave() {
        val url = currentUrl ?: return setSaveState(SaveState.ERROR, getString(R.string.browser_save_failed, "no URL"))
        var last = -1
        for (i in 1..SETTLE_READS) {
            val length = suspendCancellableCoroutine<Int> { c ->
                binding.browserWebview.evaluateJavascript(MEASURE_JS, MeasureTextCallback(c))
            }
            if (length > 0 && length == last) break
            last = length
            if (i < SETTLE_READS) delay(SETTLE_MS)
        }
        val captured = suspendCancellableCoroutine<String?> { c ->
            binding.browserWebview.evaluateJavascript(CAPTURE_JS) { v -> if (c.isActive) c.resume(v) }
        }
        // evaluateJavascript hands the string back JSON-quoted; a page that can't be read gives "null".
        val page = runCatching { JSONObject(JSONTokener(captured).nextValue() as String) }.getOrNull()
        val html = page?.optString("html")?.takeIf { it.isNotBlank() }
        val title = page?.optString("title")?.takeIf { it.isNotBlank() }
        if (html != null) withContext(Dispatchers.IO) { feedPageCache(url, html) }
        savePageNowBody(url, html, title)
    }

    /**
     * Bottom-bar reader toggle: if this page is already saved → open Reader for that article
     * straight away (no resave). Otherwise the page is captured and saved first, then we hand off
     * to the native Reader on save success — see [onSaved]. From Reader → back to this page.
     * [allowSave]=false (used after a save already ran) shows a hint instead of saving again when
     * the URL isn't found in the local index.
     */
    private fun switchToReader(allowSave: Boolean = true) {
        // Opened from Reader: going "back to Reader" is just finishing, not opening another
        // Reader.
        if (intent.getBooleanExtra(ReaderSwitch.EXTRA_FROM_READER, false)) { finish(); return }
        val url = currentUrl ?: return
        // Already known this session → straight to Reader, no resave.
        savedId?.let { if (savedForUrl == url) {
            ReaderSwitch.openReader(this, it, savedKind = savedKind); return
        } }
        // Save in flight → just hand off when it lands.
        if (saveState == SaveState.SAVING) { readerAfterSave = true; return }
        // Look the URL up in the local index first: a known article opens its
        // Reader instead of being resaved.
        lifecycleScope.launch {
            val known = withContext(Dispatchers.IO) { resolveExistingId(url) }
            if (known != null) {
                // The local index yields no kind, so it is stored as null.
                rememberSaved(url, known, null)
                ReaderSwitch.openReader(this@BrowserActivity, known)
            } else if (!allowSave) {
                Toast.makeText(this@BrowserActivity, "Saved — find it in your library.", Toast.LENGTH_SHORT).show()
            } else {
                readerAfterSave = true
                save()
            }
        }
    }

    internal fun rememberSaved(url: String?, id: String?, kind: String?) { savedForUrl = url; savedId = id; savedKind = kind }

    /**
     * A save landed: the button shows it, then the reader opens if it was asked for, with the
     * kind the save reported.
     */
    internal fun onSaved() {
        setSaveState(SaveState.SAVED)
        if (!readerAfterSave) return
        readerAfterSave = false
        // Use the id the save/improve response gave us; without one, look the
        // URL up again without saving a second time.
        savedId?.let { ReaderSwitch.openReader(this, it, savedKind = savedKind); return }
        // allowSave=false stops a save → onSaved → switchToReader → save loop when the index
        // still lacks the URL.
        switchToReader(false)
    }

    companion object {
        const val EXTRA_URL = "url"
        /** Capture and save once right after the first page load, without a
         *  manual FAB tap. */
        const val EXTRA_AUTO_SAVE = "auto_save"

        private const val MEASURE_JS = "document.body ? document.body.innerText.length : 0"
        private const val CAPTURE_JS =
            "JSON.stringify({html: document.documentElement.outerHTML, title: document.title})"
        private const val SETTLE_READS = 8
        private const val SETTLE_MS = 500L
    }
}
