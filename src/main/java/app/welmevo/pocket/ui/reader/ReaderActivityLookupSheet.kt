package app.welmevo.pocket.ui.reader

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.ViewGroup
import android.webkit.WebView
import androidx.lifecycle.lifecycleScope
import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.LookupResponse
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Article page script: a double-tapped word (the selection the tap made, else the word under the
 * finger) goes to `AndroidPocket.lookup` with the text of its block as context.
 */
internal val LOOKUP_TRIGGER_JS = """
(function () {
  if (typeof AndroidPocket === 'undefined') return;
  var LETTER = /[\p{L}\p{M}'’-]/u;
  function wordAt(e) {
    var sel = window.getSelection();
    var s = sel ? sel.toString() : '';
    if (!s.trim()) {
      var r = document.caretRangeFromPoint && document.caretRangeFromPoint(e.clientX, e.clientY);
      if (!r || r.startContainer.nodeType !== 3) return '';
      var t = r.startContainer.nodeValue, a = r.startOffset, b = a;
      while (a > 0 && LETTER.test(t[a - 1])) a--;
      while (b < t.length && LETTER.test(t[b])) b++;
      s = t.slice(a, b);
    }
    return s.replace(/^[^\p{L}\p{N}]+|[^\p{L}\p{N}]+$/gu, '');
  }
  document.addEventListener('dblclick', function (e) {
    var word = wordAt(e);
    if (!word || word.length > 64) return;
    var block = e.target.closest ? e.target.closest('p,li,h1,h2,h3,h4,h5,h6,blockquote,figcaption,td') : null;
    // With a translation shown, the block's original text stands in its own element.
    var src = block && (block.querySelector(':scope > .pocket-tr-orig') || block);
    try { AndroidPocket.lookup(word, src ? src.textContent : ''); } catch (er) {}
  });
})();
"""

/** Tab labels of the look-up sheet, by mode. */
private val LOOKUP_TABS = mapOf("define" to "Define", "translate" to "Translate")

/**
 * The look-up sheet for [text]: one tab per mode that [ReaderPrefs.doubleTap] turns on ("both"
 * gives both, opening on [ReaderPrefs.lookupTab]; "off" opens nothing). The page is driven from
 * here through `setPane`; its tabs and save button call back through `AndroidLexicon`.
 */
@SuppressLint("SetJavaScriptEnabled")
internal fun ReaderActivity.showLookup(text: String, context: String) {
    val modes = when (prefs.doubleTap) {
        "define" -> listOf("define")
        "translate" -> listOf("translate")
        "both" -> listOf("define", "translate")
        else -> return
    }
    val word = text.trim().ifEmpty { return }
    val ready = Ref.BooleanRef()
    val queued = Ref.ObjectRef<String?>()
    val active = Ref.ObjectRef<String?>()
    val results = HashMap<String, Deferred<Pair<String, ReaderActivity.LexiconSaveData?>>>()
    val targetLang = prefs.translateLang
    val wv = WebView(this)
    wv.settings.javaScriptEnabled = true
    wv.setBackgroundColor(Color.TRANSPARENT)
    wv.webViewClient = runLookupWebViewClient(ready, queued, wv)
    // Before the load: the page looks for it as it loads.
    wv.addJavascriptInterface(
        LookupJsInterface(modes, active, prefs, results, word, context, targetLang, ready, wv, queued), "AndroidLexicon")
    wv.loadDataWithBaseURL("https://pocket.example/", lookupPage(modes), "text/html", "utf-8", null)
    val sheet = BottomSheetDialog(this)
    sheet.setContentView(wv, ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, (resources.displayMetrics.heightPixels * 0.5).toInt()))
    sheet.show()
    runLookupShow(active, results, word, context, targetLang, ready, wv, queued, prefs.lookupTab.takeIf { it in modes } ?: modes[0])
}

/** The sheet's page: the tabs, the pane, and `setPane(mode, html)`, which marks the tab and fills the pane. */
private fun ReaderActivity.lookupPage(modes: List<String>): String {
    val tabs = if (modes.size < 2) "" else modes.joinToString("", "<div class=\"lu-tabs\">", "</div>") { mode ->
        "<button class=\"lu-tab\" id=\"tab-$mode\" onclick=\"AndroidLexicon.tab('$mode')\">${LOOKUP_TABS[mode]}</button>"
    }
    return WebSheets.chromeHtml(prefs, """
<style>
  .lu-tabs{display:flex;gap:8px;padding:16px 22px 0;}
  .lu-tab{flex:1;padding:8px;border:1px solid rgba(128,128,128,.45);border-radius:8px;background:transparent;color:inherit;font:inherit;font-size:14px;}
  .lu-tab.on{border-color:currentColor;font-weight:600;}
  #pane{padding:6px 22px 22px;font-size:16px;line-height:1.45;}
  .lu-head{margin:12px 0 4px;font-size:22px;}
  .lu-pos,.lu-src,.lu-wait{opacity:.7;font-style:italic;margin:0 0 8px;}
  .lu-tr{font-size:20px;margin:6px 0;}
  blockquote{margin:10px 0;padding-left:12px;border-left:3px solid rgba(128,128,128,.5);opacity:.85;}
  .lu-save{display:block;width:100%;margin-top:16px;padding:12px;border:none;border-radius:10px;background:rgba(128,128,128,.2);color:inherit;font:inherit;font-weight:600;}
</style>
$tabs<div id="pane"></div>
<script>
function setPane(m, html) {
  var tabs = document.querySelectorAll('.lu-tab');
  for (var i = 0; i < tabs.length; i++) tabs[i].classList.toggle('on', tabs[i].id === 'tab-' + m);
  document.getElementById('pane').innerHTML = html;
}
</script>""")
}

/**
 * Makes [mode] the sheet's tab: a waiting note, then its result. A mode asked for once in this sheet
 * keeps its answer in [results], so switching back does not look it up again.
 */
internal fun ReaderActivity.runLookupShow(
    active: Ref.ObjectRef<String?>,
    results: MutableMap<String, Deferred<Pair<String, ReaderActivity.LexiconSaveData?>>>,
    text: String,
    context: String,
    targetLang: String,
    ready: Ref.BooleanRef,
    wv: WebView,
    queued: Ref.ObjectRef<String?>,
    mode: String,
) {
    active.element = mode
    runLookupSetPane(ready, wv, queued, mode, "<p class=\"lu-wait\">Looking up…</p>")
    val job = results.getOrPut(mode) { lifecycleScope.async { lookupWithContext(mode, text, context, targetLang) } }
    lifecycleScope.launch { awaitLookupPane(job, active, mode, ready, wv, queued) }
}

/** Shows [html] under tab [mode]: now if the page has loaded, else once it has (only the newest waits). */
internal fun runLookupSetPane(ready: Ref.BooleanRef, wv: WebView, queued: Ref.ObjectRef<String?>, mode: String, html: String) {
    val js = "setPane(${ReaderActivity.jsString(mode)}, ${ReaderActivity.jsString(html)})"
    if (ready.element) wv.evaluateJavascript(js, null) else queued.element = js
}

/**
 * One look-up of [text] in [mode]: from the cache, else from the server (then kept in the
 * cache), else, when the server cannot be reached, from an installed dictionary. Returns the
 * pane's HTML and, for an entry found, what the save button sends.
 */
internal suspend fun ReaderActivity.lookupOne(
    mode: String,
    text: String,
    context: String,
    targetLang: String,
): Pair<String, ReaderActivity.LexiconSaveData?> {
    val lang = targetLang.takeIf { mode == "translate" }
    val cache = LookupCache(this)
    val dicts = PocketApp.get().dicts
    var unreachable = false
    var packs = true
    val hit = withContext(Dispatchers.IO) {
        cache.get(mode, lang, text) ?: lookupResult(text, context, mode, targetLang).fold(
            { r -> r.also { cache.put(mode, lang, text, it) } },
            { e ->
                unreachable = e is IOException
                if (!unreachable) return@fold null
                packs = lookupInstalled(dicts).isNotEmpty()
                lookupOfflineHit(mode, dicts, text, targetLang)
            },
        )
    }
    val word = WebSheets.escHtml(text)
    if (hit == null) {
        val why = when {
            !unreachable -> "No entry for “$word”."
            !packs -> "You're offline. Download a dictionary under Storage in the library to look words up offline."
            else -> "You're offline, and the dictionaries on this device have no entry for “$word”."
        }
        return "<p class=\"lu-wait\">$why</p>" to null
    }
    return lookupHtml(hit, mode, targetLang) to ReaderActivity.LexiconSaveData(text, mode, lang, context, hit)
}

/** For [mode], a definition (part of speech, senses) or a translation into [targetLang], with the sentence the word stood in. */
private fun lookupHtml(r: LookupResponse, mode: String, targetLang: String): String {
    fun e(s: String) = WebSheets.escHtml(s)
    val out = StringBuilder("<h2 class=\"lu-head\">${e(r.headword.orEmpty())}</h2>")
    r.pronunciation?.let { out.append("<p class=\"lu-pos\">${e(it)}</p>") }
    if (mode == "translate") {
        out.append("<p class=\"lu-tr\">${e(r.translation.orEmpty())}</p>")
        r.literal?.let { out.append("<p class=\"lu-pos\">${e(it)}</p>") }
        out.append("<p class=\"lu-src\">${e(r.sourceLang ?: "?")} → ${e(targetLang)}</p>")
    } else {
        r.partOfSpeech?.let { out.append("<p class=\"lu-pos\">${e(it)}</p>") }
        out.append(r.senses.joinToString("", "<ol>", "</ol>") { "<li>${e(it)}</li>" })
    }
    r.example?.let { out.append("<blockquote>${e(it)}</blockquote>") }
    r.note?.let { out.append("<p class=\"lu-src\">${e(it)}</p>") }
    return out.toString()
}
