package app.welmevo.pocket.ui.browser

import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.PageCacheRequest
import app.welmevo.pocket.data.api.RescrapeRequest
import app.welmevo.pocket.data.api.SaveArticleRequest
import app.welmevo.pocket.data.offline.ArticleTouch
import app.welmevo.pocket.databinding.ActivityGeckoBrowserBinding
import app.welmevo.pocket.ui.reader.ReaderPrefs
import app.welmevo.pocket.ui.reader.ReaderSwitch
import app.welmevo.pocket.ui.theme.PocketTheme

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.WebExtension

/**
 * In-app browser backed by GeckoView with the built-in pocket-saver extension.
 *
 * Chrome: URL bar + back + reader toggle + a bottom save FAB that asks the
 * extension for the rendered page DOM and saves it, re-scraping an article
 * that is already saved when captured DOM is available, and caching the
 * captured page first.
 */
class GeckoBrowserActivity : AppCompatActivity() {

    private lateinit var binding: ActivityGeckoBrowserBinding
    private lateinit var session: GeckoSession
    private var currentUrl: String? = null
    private var canGoBack = false
    private var savedId: String? = null        // saved article (save/improve) — any kind
    private var savedForUrl: String? = null
    private var savedKind: String? = null
    private var readerAfterSave = false
    private var saving = false
    private var autoSaved = false          // auto-save already triggered for this activity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGeckoBrowserBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyChromeTheme()

        session = GeckoSession()
        session.open(runtime(this))
        binding.geckoView.setSession(session)

        session.progressDelegate = object : GeckoSession.ProgressDelegate {
            override fun onPageStart(session: GeckoSession, url: String) {
                currentUrl = url
                binding.geckoUrlInput.setText(url)
                binding.geckoProgress.visibility = View.VISIBLE
            }
            override fun onPageStop(session: GeckoSession, success: Boolean) {
                binding.geckoProgress.visibility = View.GONE
                // A page that loaded counts as opened.
                if (success) currentUrl?.let { ArticleTouch.touchUrl(it) }
                // Auto-save: after the page settles, capture the DOM and save
                // like the FAB does.
                if (success && pendingAutoSave && !autoSaved) {
                    autoSaved = true
                    // Autosave fires once per activity and waits 1.4 s so late page scripts can
                    // finish building the DOM.
                    binding.root.postDelayed({ captureThenSave() }, 1400)
                }
            }
        }
        session.navigationDelegate = object : GeckoSession.NavigationDelegate {
            override fun onLocationChange(
                session: GeckoSession, url: String?,
                perms: MutableList<GeckoSession.PermissionDelegate.ContentPermission>,
                hasUserGesture: Boolean
            ) {
                url?.let { currentUrl = it; binding.geckoUrlInput.setText(it) }
            }
            override fun onCanGoBack(session: GeckoSession, can: Boolean) { canGoBack = can }
        }

        binding.geckoBack.setOnClickListener {
            // With no history left, back leaves the browser.
            if (canGoBack) session.goBack() else finish()
        }
        binding.geckoUrlInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                val input = binding.geckoUrlInput.text.toString().trim()
                if (input.isNotEmpty()) load(if (input.startsWith("http")) input else "https://$input")
                true
            } else false
        }
        binding.geckoSaveFab.setOnClickListener { captureThenSave() }
        binding.geckoReader.setOnClickListener { switchToReader() }

        intent.getStringExtra(EXTRA_URL)?.let { load(it) }
        pendingAutoSave = intent.getBooleanExtra(EXTRA_AUTO_SAVE, false)
    }

    private var pendingAutoSave = false

    // Apply the reader theme to this activity's chrome.
    private fun applyChromeTheme() {
        val t = PocketTheme.resolve(ReaderPrefs(this))
        window.statusBarColor = t.surface
        WindowCompat.getInsetsController(window, window.decorView)?.isAppearanceLightStatusBars = !t.isDark
        binding.geckoUrlBar.setBackgroundColor(t.surface)
        binding.geckoUrlInput.setTextColor(t.text)
        binding.geckoUrlInput.setHintTextColor(t.textDim)
        binding.geckoBack.imageTintList = ColorStateList.valueOf(t.text)
        binding.geckoReader.imageTintList = ColorStateList.valueOf(t.text)
        binding.geckoSaveFab.backgroundTintList = ColorStateList.valueOf(t.link)
        binding.geckoSaveFab.imageTintList = ColorStateList.valueOf(t.bg)
    }

    private fun load(url: String) {
        currentUrl = url
        session.loadUri(url)
    }

    /** Bottom-bar reader toggle: if this page is already saved → open Reader for
     *  that article straight away (no resave). Otherwise the page is captured and
     *  saved first, then we hand off to the native Reader on save success — see
     *  afterSave(). From Reader → back to this page. */
    /** [allowSave]=false (used after a save already ran) shows a hint instead of
     *  saving again when the URL isn't found in the local index. */
    private fun switchToReader(allowSave: Boolean = true) {
        // Opened from Reader: going "back to Reader" is just finishing, not opening another
        // Reader.
        if (intent.getBooleanExtra("from_reader", false)) { finish(); return }
        val url = currentUrl ?: return
        // Already known this session → straight to Reader, no resave.
        savedId?.let { if (savedForUrl == url) {
            ReaderSwitch.openReader(this, it, savedKind = savedKind); return
        } }
        // Save in flight → just hand off when it lands.
        if (saving) { readerAfterSave = true; return }
        // Look the URL up in the local index first: a known article opens its
        // Reader instead of being resaved.
        lifecycleScope.launch {
            val known = withContext(Dispatchers.IO) { ArticleTouch.resolveIdBlocking(url) }
            if (known != null) {
                // The local index yields no kind, so it is stored as null.
                rememberSaved(url, known, null)
                ReaderSwitch.openReader(this@GeckoBrowserActivity, known)
            } else if (!allowSave) {
                Toast.makeText(
                    this@GeckoBrowserActivity,
                    "Saved — find it in your library.",
                    Toast.LENGTH_SHORT,
                ).show()
            } else {
                readerAfterSave = true
                captureThenSave()
            }
        }
    }

    internal fun rememberSaved(url: String?, id: String?, kind: String?) { savedForUrl = url; savedId = id; savedKind = kind }

    /** After a save attempt finishes, hand off to native Reader if requested,
     *  passing along the kind the save reported. */
    internal fun afterSave(ok: Boolean) {
        if (!readerAfterSave) return
        readerAfterSave = false
        // The request is consumed even on failure, so a later unrelated save won't jump into
        // Reader.
        if (!ok) return
        // Use the id the save/improve response gave us; without one, look the
        // URL up again without saving a second time.
        savedId?.let { ReaderSwitch.openReader(this, it, savedKind = savedKind); return }
        // allowSave=false stops a save → afterSave → switchToReader → save loop when the index
        // still lacks the URL.
        switchToReader(false)
    }

    private fun captureThenSave() {
        // Ignore taps while a save is in flight — only switchToReader()'s handoff
        // queues on `saving`, a plain duplicate doesn't.
        if (saving) return
        saving = true
        // A manual save also counts as the auto-save, so a later page load won't trigger a second
        // one.
        autoSaved = true
        Toast.makeText(this, "Saving…", Toast.LENGTH_SHORT).show()
        // Ask the extension for the page DOM over its messaging port. Resolves to
        // its {html,title,url} or null (not connected / timeout); a null html
        // saves the URL server-side.
        requestDom { capture ->
            val html = capture?.optString("html", "")?.takeIf { it.length > 1024 }
            val title = capture?.optString("title", "")?.takeIf { it.isNotBlank() }
            val extUrl = capture?.optString("url", "")?.takeIf { it.isNotBlank() }
            // Prefer the URL the extension reports for the captured page, then the last known
            // location. With neither there is nothing to save, so `saving` is reset here.
            val capturedUrl = extUrl ?: currentUrl ?: run {
                saving = false; Toast.makeText(this, "Save failed: no URL", Toast.LENGTH_SHORT).show(); afterSave(false); return@requestDom
            }
            lifecycleScope.launch {
                // Cache the captured DOM first; a failure here is ignored.
                if (html != null) {
                    // The cache is fed before the lookup and save.
                    withContext(Dispatchers.IO) { runCatching { PocketApp.get().api.pocket.feedPageCache(PageCacheRequest(url = capturedUrl, html = html)) } }
                }
                // Already saved? Only re-scrape if we have the page DOM to send;
                // otherwise just surface "Already saved".
                val knownId = withContext(Dispatchers.IO) { ArticleTouch.resolveIdBlocking(capturedUrl) }
                // `saving` stays true through a failed rescrape and the fallback save, so taps are
                // still ignored until one finishes.
                if (knownId != null && html != null) {
                    val rescrape = withContext(Dispatchers.IO) { runCatching { PocketApp.get().api.pocket.rescrape(knownId, RescrapeRequest(html = html)) } }
                    rescrape.getOrNull()?.let { r ->
                        saving = false
                        rememberSaved(capturedUrl, knownId, null)
                        Toast.makeText(this@GeckoBrowserActivity, if (r.improved) "Article updated with the full page content" else "Already have this version — article unchanged", Toast.LENGTH_SHORT).show()
                        afterSave(true)
                        return@launch
                    }
                    // rescrape failed → fall through to a normal save.
                } else if (knownId != null) {
                    saving = false
                    rememberSaved(capturedUrl, knownId, null)
                    Toast.makeText(this@GeckoBrowserActivity, "Already saved", Toast.LENGTH_SHORT).show()
                    afterSave(true)
                    return@launch
                }
                // Upload the DOM only when the extension captured it; otherwise
                // send the URL and let the server fetch the page itself.
                val r = withContext(Dispatchers.IO) { runCatching {
                    if (html != null) PocketApp.get().api.pocket.save(SaveArticleRequest(url = capturedUrl, html = html, title = title))
                    else PocketApp.get().api.pocket.save(SaveArticleRequest(url = capturedUrl))
                } }
                // Reset before afterSave(), because its switchToReader() fallback would otherwise
                // queue on `saving` and never open.
                saving = false
                // Only a save that actually landed records the URL as saved.
                if (r.isSuccess) ArticleTouch.touchUrl(capturedUrl, saved = true)
                // The response's id and kind are what afterSave() hands to Reader; a response
                // without an article clears an earlier page's, so the URL is looked up instead.
                r.getOrNull()?.let { rememberSaved(capturedUrl, it.article?.id, it.article?.kind) }
                val msg = if (r.isSuccess) "Saved to Pocket" else "Save failed"
                Toast.makeText(this@GeckoBrowserActivity, msg, Toast.LENGTH_SHORT).show()
                afterSave(r.isSuccess)
            }
        }
    }

    /**
     * Only the session is closed; the shared runtime stays alive for later activities.
     */
    override fun onDestroy() { session.close(); super.onDestroy() }

    companion object {
        const val EXTRA_URL = "url"
        /** Capture and save once right after the first page load, without a
         *  manual FAB tap. */
        const val EXTRA_AUTO_SAVE = "auto_save"
        private const val EXT_ID = "pocket-saver@welmevo.app"
        private const val EXT_LOCATION = "resource://android/assets/extensions/pocket-saver/"

        @Volatile private var _runtime: GeckoRuntime? = null

        /** Shared GeckoRuntime. The pocket-saver extension is installed as a
         *  built-in and registered for messaging: each captureThenSave() asks it
         *  for the page DOM over its port. */
        fun runtime(activity: AppCompatActivity): GeckoRuntime = _runtime ?: synchronized(this) {
            // Double-checked under the lock, with `_runtime` volatile, so only one runtime is ever
            // created. The application context keeps the shared runtime from holding this
            // activity.
            _runtime ?: GeckoRuntime.create(activity.applicationContext).also { rt ->
                rt.webExtensionController.ensureBuiltIn(EXT_LOCATION, EXT_ID).accept(
                    { ext -> ext?.let { registerMessageDelegate(rt, it) } },
                    { e -> Log.w("GeckoBrowser", "extension install failed", e) },
                )
                // Extension install finishes asynchronously, so the runtime is returned before the
                // port can exist. An early requestDom() gets null.
                _runtime = rt
            }
        }

        private fun registerMessageDelegate(rt: GeckoRuntime, ext: WebExtension) {
            ext.setMessageDelegate(object : WebExtension.MessageDelegate {
                override fun onConnect(port: WebExtension.Port) {
                    // The most recently connected content script's port wins, so DOM requests go
                    // to whichever connected last.
                    capturePort = port
                    port.setDelegate(object : WebExtension.PortDelegate {
                        override fun onPortMessage(message: Any, port: WebExtension.Port) {
                            // Clear the slot before invoking so every reply is delivered at most
                            // once. A callback that starts a new requestDom() then installs its
                            // own callback, which is not wiped afterwards.
                            val cb = captureCallback; captureCallback = null
                            cb?.invoke(message as? JSONObject)
                        }
                        override fun onDisconnect(port: WebExtension.Port) {
                            // Only the port currently held is dropped. A stale port disconnecting
                            // after a newer one connected leaves the newer one in place.
                            if (capturePort === port) capturePort = null
                        }
                    })
                }
            }, "pocket")
        }

        @Volatile private var capturePort: WebExtension.Port? = null
        @Volatile private var captureCallback: ((JSONObject?) -> Unit)? = null

        /** One-shot DOM request over the extension port. Calls back with the
         *  capture JSON, or null when no content script is connected, posting
         *  fails, or the 3.5s timeout fires first. */
        fun requestDom(cb: (JSONObject?) -> Unit) {
            val port = capturePort
            // With no connected port the callback runs synchronously with null, and
            // captureThenSave() falls back to a URL-only save.
            if (port == null) { cb(null); return }
            captureCallback = cb
            Handler(Looper.getMainLooper()).postDelayed({
                // Compare by identity so the timeout fires only for this request. If a reply has
                // already consumed the callback, or a newer request has replaced it, nothing
                // happens, so `cb` is called at most once.
                if (captureCallback === cb) { captureCallback = null; cb(null) }
            }, 3500)
            try {
                port.postMessage(JSONObject().put("action", "extract"))
            } catch (_: Exception) {
                if (captureCallback === cb) { captureCallback = null; cb(null) }
            }
        }

    }
}
