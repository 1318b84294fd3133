package app.welmevo.pocket.ui.reader

import android.app.AlertDialog
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import app.welmevo.pocket.PocketApp
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * The JavascriptInterface backing the translation sheet. The sheet calls into
 * here: [raw] and the [cachedMeta]/[cachedChunk] snapshots to seed the first
 * paint, then [request] for every backend call and the [cacheMeta]/[cacheChunk]
 * writes as chunks and lists come back. Native does only the transport (the
 * OkHttp relay + the offline-store cache bridge, plus the sheet chrome via [Host]).
 *
 *  - [request] -> a route-checked, parameterised tunnel into
 *    `/api/articles/:id/translations/...`, the reply relayed back as
 *    (status, body) through the callback.
 *  - The `cached*`/`cacheChunk`/`cacheMeta`/`uncache` family -> the offline
 *    store's translation cache for this article.
 *  - [raw] -> the host's raw snapshot of the article.
 *  - [dict] -> the offline dictionary lookup, behind an input guard.
 *  - [setPref]/[openSheet]/[changed]/[close]/[popOpen] -> forwarded to [Host].
 *
 * JavascriptInterface methods run off the UI thread; UI work hops via `runOnUiThread`.
 */
class TranslationBridge(
    private val activity: ReaderActivity,
    private val webView: WebView,
    private val articleId: String,
    private val prefs: ReaderPrefs,
    private val host: Host,
) {
    interface Host {
        /** The sheet asked to close. */
        fun closeSheet()

        /** The overlay changed the displayed translation ([lang]) and whether it is shown ([show]). */
        fun onChanged(lang: String?, show: Boolean)

        /**
         * The overlay changed a shared preference. [key] is one of
         * "translateModel"/"translationView"/"translationLayout"/"tapTranslate".
         */
        fun onPref(key: String, value: String)

        /** Open the language sheet. */
        fun openSheet()

        /**
         * The overlay's tap-to-translate popover opened (`true`) / closed
         * (`false`). Optional so a host without tap-translate ignores it.
         */
        fun onTapPop(open: Boolean) {}

        /** The article's raw snapshot handed to the page by [raw]. */
        fun rawSnapshot(): String?
    }

    /** Run a backend call on IO and hand the reply back to the page via the callback. */
    @JavascriptInterface
    fun request(method: String, path: String, body: String, cb: String) {
        // Uppercasing lets "get" and "GET" pass the same allowlist and sends OkHttp the canonical
        // verb.
        val m = method.uppercase()
        val segments = routeSegments(m, path)
        // A refused route still answers through the callback, so the page's pending call always
        // settles, here with a 400.
        if (segments == null) {
            callback(cb, 400, """{"error":"Bad request"}""")
            return
        }
        // TranslationsApi.call blocks on the network, so it runs on IO rather than on the bridge
        // thread.
        PocketApp.get().appScope.launch(Dispatchers.IO) {
            // An empty body becomes null, so a bodyless POST or PATCH goes out as `{}`.
            val (status, text) = TranslationsApi.call(articleId, m, segments, if (body.isEmpty()) null else body)
            callback(cb, status, text)
        }
    }

    /** The article's raw snapshot from the host. */
    @JavascriptInterface
    fun raw(): String? = host.rawSnapshot()

    /** The cached translation meta list, or "[]" when it can't be read. */
    @JavascriptInterface
    fun cachedMeta(): String = try { offline.getTranslationMeta(articleId) } catch (t: Throwable) { "[]" }

    /** Persist the meta list. */
    @JavascriptInterface
    fun cacheMeta(listJson: String) {
        // Cache writes are best-effort: a failed write is dropped and the page carries on with its
        // in-memory copy.
        try { offline.cacheTranslationMeta(articleId, listJson) } catch (_: Throwable) {}
    }

    /** A cached chunk's stored text, or "" when not cached. */
    @JavascriptInterface
    fun cachedChunk(lang: String, k: Int): String = try {
        // A missing chunk and a failed read both come back as "", so the page treats either one as
        // not cached.
        offline.getTranslationChunk(articleId, lang, k) ?: ""
    } catch (_: Throwable) { "" }

    /** Mirror a fetched chunk so it reads offline. */
    @JavascriptInterface
    fun cacheChunk(lang: String, k: Int, json: String) {
        try { offline.cacheTranslationChunk(articleId, lang, k, json) } catch (_: Throwable) {}
    }

    /** Drop a language's offline mirror. */
    @JavascriptInterface
    fun uncache(lang: String) {
        try { offline.removeTranslation(articleId, lang) } catch (_: Throwable) {}
    }

    /** Whether the device has a working internet connection. */
    @JavascriptInterface
    fun online(): Boolean = TranslationsApi.online(activity)

    /** Forward a preference change to the host; keys outside [PREF_KEYS] are ignored. */
    @JavascriptInterface
    fun setPref(key: String, value: String) {
        // Unknown keys are dropped before the UI hop, so the host only ever sees one of the four
        // allowed keys.
        if (key !in PREF_KEYS) return
        activity.runOnUiThread { host.onPref(key, value) }
    }

    /** Offline dictionary lookup as a {headword, translation, source} JSON object, or "" on a miss or bad input. */
    @JavascriptInterface
    fun dict(term: String, lang: String): String {
        // The term is validated after trimming, but the language label is validated as given.
        if (!dictArgsOk(term, lang)) return ""
        // A lookup that throws is treated the same as a miss.
        val hit = runCatching { PocketApp.get().dicts.translate(term.trim(), lang) }.getOrNull() ?: return ""
        // buildJsonObject escapes quotes and control characters in the hit's fields, so the result
        // is always valid JSON.
        return buildJsonObject {
            put("headword", JsonPrimitive(hit.headword))
            put("translation", JsonPrimitive(hit.translation))
            put("source", JsonPrimitive(hit.sourceLang))
        }.toString()
    }

    companion object {
        /** Preference keys the overlay may write -- any other key is ignored. */
        private val PREF_KEYS = setOf("translateModel", "translationView", "translationLayout", "tapTranslate")
        /** A term: a short word/phrase (letters incl. accents, digits, apostrophes, hyphens, spaces), 1-64 chars. */
        private val TERM = Regex("^[\\p{L}\\p{M}\\p{N}'’\\- ]{1,64}$")
        /** A language label: letters, parentheses, hyphens and spaces, 1-40 chars. */
        private val LANG = Regex("^[A-Za-z()\\- ]{1,40}$")
        /** Server job id shape; validated before it becomes a URL path segment. */
        private val JOB_ID = Regex("^[a-z0-9]{10,40}$")

        /** The dictionary-input guard (the tunnel's path/method check is [routeSegments]). */
        fun dictArgsOk(term: String, lang: String): Boolean =
            term.isNotBlank() && TERM.matches(term.trim()) && LANG.matches(lang)

        /**
         * The request tunnel's route/method allowlist. [path] is the
         * overlay-supplied suffix appended to `/api/articles/{id}/translations`;
         * returns the decoded path segments to append, or null to refuse. The
         * article id is set by the bridge, so the overlay can never escape its
         * own article's routes.
         * Allowed:
         *   - `[]`            GET = list (meta)   · POST = create translation
         *   - `[lang]`        PATCH · DELETE
         *   - `estimate`      POST
         *   - `[lang,'retranslate']` POST
         *   - `[lang,'chunks',k]`    GET (k >= 0)
         *   - `[lang,'jobs',id,'cancel']` POST (id must match [JOB_ID])
         */
        fun routeSegments(method: String, path: String): List<String>? {
            // The path is either "" (the base route) or starts with "/"; "de" without the slash is
            // refused.
            if (path.isNotEmpty() && !path.startsWith("/")) return null
            // For example, "/de/chunks/3" gives ["de","chunks","3"]. "/" gives [""], which matches
            // no rule, and a trailing slash adds an empty segment that fails its slot.
            val parts = if (path.isEmpty()) emptyList() else path.substring(1).split("/")
            // Segments are checked after decoding, so "Chinese+(Simplified)" is matched as
            // "Chinese (Simplified)". A malformed escape returns null for the whole path, because
            // `return` inside the inline map exits routeSegments.
            val segs = parts.map { p -> runCatching { URLDecoder.decode(p, "UTF-8") }.getOrNull() ?: return null }
            val ok = when (segs.size) {
                0 -> method == "GET" || method == "POST"
                1 -> if (segs[0] == "estimate") method == "POST"
                     else LANG.matches(segs[0]) && (method == "PATCH" || method == "DELETE")
                2 -> LANG.matches(segs[0]) && segs[1] == "retranslate" && method == "POST"
                3 -> LANG.matches(segs[0]) && segs[1] == "chunks" &&
                     segs[2].toIntOrNull()?.let { it >= 0 } == true && method == "GET"
                4 -> LANG.matches(segs[0]) && segs[1] == "jobs" && JOB_ID.matches(segs[2]) &&
                     segs[3] == "cancel" && method == "POST"
                else -> false
            }
            // The decoded segments are returned, and TranslationsApi re-encodes each one as a
            // single path segment.
            return if (ok) segs else null
        }
    }

    /** Native short toast, text capped at 200 chars. */
    @JavascriptInterface
    fun toast(msg: String) {
        activity.runOnUiThread {
            Toast.makeText(activity, msg.take(200), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Native confirm dialog. Resolves the pending callback with 1 (confirm) /
     * 0 (cancel, dismiss, or the activity is finishing), answering only once.
     */
    @JavascriptInterface
    fun confirm(message: String, okLabel: String, cb: String) {
        activity.runOnUiThread {
            // If the activity is finishing, no dialog is shown and the caller gets 0 straight
            // away.
            if (activity.isFinishing) { callback(cb, 0, ""); return@runOnUiThread }
            // A button press also triggers the dismiss listener. Without this flag the page would
            // get 1 and then 0.
            var done = false
            fun answer(v: Int) { if (!done) { done = true; callback(cb, v, "") } }
            AlertDialog.Builder(activity)
                .setMessage(message.take(2000))
                .setPositiveButton(okLabel.take(60).takeIf { it.isNotBlank() } ?: "OK") { _, _ -> answer(1) }
                .setNegativeButton("Cancel") { _, _ -> answer(0) }
                .setOnDismissListener { answer(0) }
                .show()
        }
    }

    /** Ask the host to open the language sheet. */
    @JavascriptInterface
    fun openSheet() {
        activity.runOnUiThread { host.openSheet() }
    }

    /** The overlay changed the displayed translation. */
    @JavascriptInterface
    fun changed(lang: String, show: Boolean) {
        activity.runOnUiThread { host.onChanged(lang, show) }
    }

    /** Ask the host to close the sheet. */
    @JavascriptInterface
    fun close() {
        activity.runOnUiThread { host.closeSheet() }
    }

    /** The tap-to-translate popover opened or closed. */
    @JavascriptInterface
    fun popOpen(open: Boolean) {
        activity.runOnUiThread { host.onTapPop(open) }
    }

    // -- Plumbing --

    private val offline get() = PocketApp.get().offline

    /** Deliver (status, body) to a pending bridge callback. post() keeps evaluateJavascript on the UI thread. */
    private fun callback(id: String, status: Int, body: String) {
        // id and body go through jsString. status is an Int and is inlined as-is. The guard skips
        // the call when the page has no pocketTrCb.
        val js = "if(window.pocketTrCb)pocketTrCb(${ReaderActivity.jsString(id)},$status,${ReaderActivity.jsString(body)});"
        // callback is reached from IO and UI threads alike, so post() keeps evaluateJavascript on
        // the UI thread.
        webView.post { webView.evaluateJavascript(js, null) }
    }
}
