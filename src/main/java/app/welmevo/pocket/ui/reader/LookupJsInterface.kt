package app.welmevo.pocket.ui.reader

import android.webkit.JavascriptInterface
import android.webkit.WebView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Deferred

internal fun ReaderActivity.LookupJsInterface(
    modes: List<String>,
    active: Ref.ObjectRef<String?>,
    prefs: ReaderPrefs,
    results: MutableMap<String, Deferred<Pair<String, ReaderActivity.LexiconSaveData?>>>,
    text: String,
    context: String,
    targetLang: String,
    ready: Ref.BooleanRef,
    wv: WebView,
    queued: Ref.ObjectRef<String?>
) = object {
    // Called from the page to save lookup result i to the lexicon.
    @JavascriptInterface fun save(i: Int) = runOnUiThread { saveLookupToLexicon(i) }
    // Called from the page when a lookup tab is clicked; switches to that mode.
    @JavascriptInterface fun tab(mode: String) = runOnUiThread {
        // Ignore unknown modes and clicks on the tab that is already active, so the lookup is not
        // shown again.
        if (mode !in modes || mode == active.element) return@runOnUiThread
        // Save the chosen tab in prefs before showing it.
        prefs.lookupTab = mode
        runLookupShow(active, results, text, context, targetLang, ready, wv, queued, mode)
    }
}
