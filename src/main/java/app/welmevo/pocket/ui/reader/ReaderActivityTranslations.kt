/*
 * Connects the reader's WebView translation overlay to the app. The page script in
 * TRANSLATION_OVERLAY_JS calls out through the AndroidTranslate bridge, and this host answers it:
 * it opens a single-choice language dialog, stores the preferences the page changes and hands over
 * the raw snapshot. The app calls back into the page through pocketTrShow, the pocketTrSettings
 * global and pocketTrBoot. bootTranslationOverlay must run once the page is ready and again after
 * any settings change. A language picked in the dialog is saved as the target only when the page
 * reports, through onChanged, that it is showing that translation.
 */
package app.welmevo.pocket.ui.reader

import android.app.Dialog
import androidx.appcompat.app.AlertDialog
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The reader's side of the translation overlay ([TRANSLATION_OVERLAY_JS], which reaches the app
 * through the `AndroidTranslate` [TranslationBridge]): the language sheet, and the translation
 * preferences the overlay changes.
 */
internal class ReaderTranslationHost(private val activity: ReaderActivity) : TranslationBridge.Host {
    /**
     * The dialog opened last, kept so the overlay can close it. Each openSheet replaces it, and
     * nothing resets it to null when the dialog goes away, so closeSheet may dismiss a dialog that
     * is already gone.
     */
    private var sheet: Dialog? = null

    /** The languages offered; the overlay shows the one picked (making it first if need be). */
    override fun openSheet() {
        // The same strings are the dialog's labels and the language names handed to the page. The
        // page uses them in its server paths and in its device-cache keys.
        val langs = ReaderPrefs.TRANSLATE_LANGS
        // The checked row is the saved translateLang. A language missing from the list gives
        // indexOf -1, which opens the dialog with no row checked. Tapping a row dismisses the
        // dialog at once, with no confirm step, and Cancel only closes it.
        sheet = AlertDialog.Builder(activity)
            .setTitle("Translate into")
            .setSingleChoiceItems(langs.toTypedArray(), langs.indexOf(activity.prefs.translateLang)) { d, i ->
                d.dismiss()
                // jsString turns the choice into a JS string literal. The guard makes the call do
                // nothing on a page where the overlay script never defined pocketTrShow. Nothing
                // is saved here: the page first asks the server, or falls back to a copy on the
                // device, and only then reports back through onChanged.
                activity.binding.readerWebview.evaluateJavascript(
                    "if(window.pocketTrShow)pocketTrShow(${ReaderActivity.jsString(langs[i])});", null)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    override fun closeSheet() {
        // With no dialog opened yet, the safe call does nothing.
        sheet?.dismiss()
    }

    /** The language shown becomes the one translated into, by the look-up and tap-to-translate too. */
    override fun onChanged(lang: String?, show: Boolean) {
        // Only a translation being shown is remembered. Turning the overlay off reports the last
        // language with show false, and the language is null when nothing was shown. Both leave
        // the saved target language as it was, so the dialog's checked row and the tap look-up
        // still use it.
        if (show && lang != null) activity.prefs.translateLang = lang
    }

    /**
     * Stores a translation preference under the name the page sends, such as "translationView"
     * when its View button cycles. The value is kept exactly as sent, and a key not listed here
     * has no effect.
     */
    override fun onPref(key: String, value: String) {
        val prefs = activity.prefs
        when (key) {
            "translateModel" -> prefs.translateModel = value
            "translationView" -> prefs.translationView = value
            "translationLayout" -> prefs.translationLayout = value
            "tapTranslate" -> prefs.tapTranslate = value
        }
    }

    /**
     * Passes the activity's rawSnapshot through unchanged, null included.
     */
    override fun rawSnapshot(): String? = activity.rawSnapshot
}

/**
 * Hands the overlay the translation settings of [ReaderPrefs] and starts it: it fetches the
 * article's list of translations. Run again after a change of those settings, it applies them.
 * The settings wait in a global when the page's script has not run yet, which picks them up.
 */
internal fun ReaderActivity.bootTranslationOverlay() {
    // A PDF article gets no overlay: no settings are written and pocketTrBoot is not called.
    if (articleKind == "pdf") return
    // The keys are the short names the page reads from settings(). lang is the gloss fallback,
    // model goes into pocketTrShow's POST, and view and layout are read by apply(). tap turns
    // tap-to-translate on only when it is exactly "on". Values come straight from ReaderPrefs, so
    // a value the page has just cycled and stored survives a re-run.
    val settings = buildJsonObject {
        put("lang", prefs.translateLang)
        put("model", prefs.translateModel)
        put("view", prefs.translationView)
        put("layout", prefs.translationLayout)
        put("tap", prefs.tapTranslate)
    }
    // The JsonObject prints as JSON text, which is also a valid JavaScript object literal, so it
    // is spliced in without quoting. The global is set before the boot call so that apply() and
    // later POSTs read the new values. If the script has not run yet, the guard skips the call,
    // and the script's last line boots the overlay when it finds the global. Example: switching
    // the layout to "columns" re-runs this, so apply() sets data-trlayout=columns on the root
    // element, and the translation list is fetched again.
    binding.readerWebview.evaluateJavascript("window.pocketTrSettings=$settings;if(window.pocketTrBoot)pocketTrBoot();", null)
}

/**
 * Article page script: the translation overlay. A bar at the foot of the page opens the language
 * sheet (`AndroidTranslate.openSheet`); the app then calls `pocketTrShow(lang)`, which asks the
 * server for the translation (made once, kept), and lays each translated block beside its
 * original: in columns or stacked (`layout`), or showing the original, the translation, both, or
 * sentence by sentence (`view`). Chunks and the list are kept on the device, so a translation
 * shown once reads offline. With `tap` on, a tapped word shows its gloss from the offline
 * dictionaries. Server replies come back through `pocketTrCb(id, status, body)`.
 */
internal val TRANSLATION_OVERLAY_JS = """
(function () {
  if (typeof AndroidTranslate === 'undefined') return;
  var SEL = 'h1,h2,h3,h4,h5,h6,p,li,blockquote,figcaption';
  var VIEWS = ['side', 'translation', 'sentences', 'original'];
  var LAYOUTS = ['auto', 'stacked', 'columns'];
  var root = document.documentElement;
  var pending = {}, seq = 0, shown = null, pop = null, list = [];
  try { list = JSON.parse(AndroidTranslate.cachedMeta()); } catch (e) {}
  function settings() { return window.pocketTrSettings || (window.pocketTrSettings = {}); }

  var css = document.createElement('style');
  css.textContent = [
    '#pocket-tr-bar{position:fixed;right:10px;bottom:10px;z-index:99998;display:flex;gap:6px}',
    '#pocket-tr-bar button{border:1px solid var(--border);border-radius:16px;background:var(--surface);color:var(--text);padding:6px 12px;font:inherit;font-size:13px}',
    '#pocket-tr-bar button::after{content:attr(data-label)}',
    '#pocket-tr-bar:not(.on) button:not([data-act=lang]){display:none}',
    '.pocket-tr{display:block;margin-top:.35em;color:var(--text-dim);font-style:italic}',
    '.pocket-tr-sent{display:none}.pocket-tr-sent i{color:var(--text-dim)}',
    ':root[data-trlayout=columns] .pocket-tr-pair{display:grid;grid-template-columns:1fr 1fr;gap:1.2em}',
    '@media (min-width:720px){:root[data-trlayout=auto] .pocket-tr-pair{display:grid;grid-template-columns:1fr 1fr;gap:1.2em}}',
    ':root[data-trview=original] .pocket-tr-pair,:root[data-trview=translation] .pocket-tr-pair,:root[data-trview=sentences] .pocket-tr-pair{display:block}',
    ':root[data-trview=original] .pocket-tr,:root[data-trview=translation] .pocket-tr-orig{display:none}',
    ':root[data-trview=translation] .pocket-tr{margin:0;color:var(--text);font-style:normal}',
    ':root[data-trview=sentences] .pocket-tr-orig,:root[data-trview=sentences] .pocket-tr{display:none}',
    ':root[data-trview=sentences] .pocket-tr-sent{display:block}',
    '#pocket-tr-pop{position:absolute;z-index:99999;max-width:80vw;padding:8px 12px;border-radius:8px;border:1px solid var(--border);background:var(--surface);color:var(--text);font-size:15px;box-shadow:0 4px 14px rgba(0,0,0,.35)}'
  ].join('\n');
  document.head.appendChild(css);

  // Labels come from CSS, so the bar adds no words for click-to-speak to read.
  var bar = document.createElement('div');
  bar.id = 'pocket-tr-bar';
  bar.innerHTML = '<button data-act="lang" data-label="Translate"></button><button data-act="view" data-label="View"></button>' +
    '<button data-act="layout" data-label="Layout"></button><button data-act="off" data-label="Off"></button>';
  document.body.appendChild(bar);
  bar.addEventListener('click', function (e) {
    var b = e.target.closest('button');
    var act = b ? b.getAttribute('data-act') : '';
    if (act === 'lang') AndroidTranslate.openSheet();
    else if (act === 'view') cycle('view', 'translationView', VIEWS);
    else if (act === 'layout') cycle('layout', 'translationLayout', LAYOUTS);
    else if (act === 'off') off();
  });

  function cycle(key, pref, values) {
    var s = settings();
    s[key] = values[(values.indexOf(s[key]) + 1) % values.length];
    AndroidTranslate.setPref(pref, s[key]);
    apply();
  }
  function apply() {
    var s = settings();
    root.setAttribute('data-trlayout', s.layout || 'auto');
    root.setAttribute('data-trview', s.view || 'side');
    bar.classList.toggle('on', !!shown);
    bar.firstChild.setAttribute('data-label', shown || 'Translate');
  }

  // Every server call goes out through the bridge; the reply comes back here.
  function call(method, path, body, done) {
    var id = 'tr' + (++seq);
    pending[id] = done;
    AndroidTranslate.request(method, path, body ? JSON.stringify(body) : '', id);
  }
  window.pocketTrCb = function (id, status, body) {
    var done = pending[id], data = null;
    delete pending[id];
    try { data = body ? JSON.parse(body) : null; } catch (e) {}
    if (done) done(status, data);
  };
  function ok(status) { return status >= 200 && status < 300; }

  // The text blocks in page order as the server numbers them: those holding no other block.
  function blocks() {
    var all = document.body.querySelectorAll(SEL), out = [];
    for (var i = 0; i < all.length; i++) {
      if (all[i].classList.contains('article-headline') || all[i].querySelector(SEL)) continue;
      out.push(all[i]);
    }
    return out;
  }
  function sentences(s) { return s.match(/[^.!?]+[.!?]*\s*/g) || [s]; }
  // The block's own content moves into .pocket-tr-orig, followed by the translation and the
  // sentence-by-sentence form.
  function pair(el, text) {
    var orig = el.querySelector(':scope > .pocket-tr-orig');
    if (!orig) {
      orig = document.createElement('span');
      orig.className = 'pocket-tr-orig';
      while (el.firstChild) orig.appendChild(el.firstChild);
      el.appendChild(orig);
      el.classList.add('pocket-tr-pair');
    }
    while (orig.nextSibling) el.removeChild(orig.nextSibling);
    var tr = document.createElement('span');
    tr.className = 'pocket-tr';
    tr.textContent = text;
    var mixed = document.createElement('span');
    mixed.className = 'pocket-tr-sent';
    var a = sentences(orig.textContent), b = sentences(text);
    for (var i = 0; i < a.length; i++) {
      var t = document.createElement('i');
      t.textContent = a.length === b.length ? b[i] : (i === a.length - 1 ? text : '');
      mixed.appendChild(document.createTextNode(a[i].replace(/\s*$/, ' ')));
      mixed.appendChild(t);
    }
    el.appendChild(tr);
    el.appendChild(mixed);
  }
  function unpair() {
    var els = document.querySelectorAll('.pocket-tr-pair');
    for (var i = 0; i < els.length; i++) {
      var el = els[i], orig = el.querySelector(':scope > .pocket-tr-orig');
      while (el.lastChild !== orig) el.removeChild(el.lastChild);
      while (orig.firstChild) el.insertBefore(orig.firstChild, orig);
      el.removeChild(orig);
      el.classList.remove('pocket-tr-pair');
    }
  }
  function render(lang, chunk) {
    if (shown !== lang) return;
    var bs = blocks();
    for (var i = 0; i < chunk.blocks.length; i++) {
      var b = chunk.blocks[i];
      if (bs[b.i]) pair(bs[b.i], b.text);
    }
  }
  // A chunk from the device when it is there, else from the server, then kept on the device.
  function loadChunk(lang, k) {
    var kept = AndroidTranslate.cachedChunk(lang, k);
    if (kept) return render(lang, JSON.parse(kept));
    call('GET', '/' + encodeURIComponent(lang) + '/chunks/' + k, null, function (status, data) {
      if (!ok(status)) return;
      AndroidTranslate.cacheChunk(lang, k, JSON.stringify(data));
      render(lang, data);
    });
  }
  function find(lang) { return list.filter(function (m) { return m.lang === lang; })[0]; }
  // Keeps [rows] in the list on the device (as the whole list when [all]: the ones left out leave
  // the device); a translation made again drops its old chunks.
  function keep(rows, all) {
    rows.forEach(function (m) { var old = find(m.lang); if (old && old.jobId !== m.jobId) AndroidTranslate.uncache(m.lang); });
    list = (all ? [] : list.filter(function (m) { return !rows.some(function (r) { return r.lang === m.lang; }); })).concat(rows);
    AndroidTranslate.cacheMeta(JSON.stringify(list));
  }

  window.pocketTrShow = function (lang) {
    call('POST', '', { lang: lang, model: settings().model }, function (status, data) {
      var meta = ok(status) && data ? data.translation : null;
      if (meta) keep([meta], false);
      else if (status === 0) meta = find(lang);
      if (!meta) {
        AndroidTranslate.toast(status === 0 ? 'Offline, and this translation is not on the device' : (data && data.error) || 'Translation failed');
        return;
      }
      unpair();
      shown = meta.lang;
      apply();
      for (var k = 0; k < meta.chunks; k++) loadChunk(meta.lang, k);
      AndroidTranslate.changed(meta.lang, true);
    });
  };
  function off() {
    var lang = shown;
    shown = null;
    unpair();
    apply();
    AndroidTranslate.changed(lang, false);
  }
  window.pocketTrBoot = function () {
    apply();
    call('GET', '', null, function (status, data) {
      if (ok(status) && data) keep(data.translations, true);
    });
  };

  // Tap-to-translate: the gloss of a tapped word, into the language shown (else the target language).
  document.addEventListener('click', function (e) {
    if (pop) { pop.remove(); pop = null; AndroidTranslate.popOpen(false); }
    var t = e.target;
    if (settings().tap !== 'on' || !t.classList || !t.classList.contains('cs-word')) return;
    var word = t.textContent.replace(/^[^\p{L}\p{N}]+|[^\p{L}\p{N}]+$/gu, '');
    if (!word) return;
    var hit = AndroidTranslate.dict(word, shown || settings().lang || 'English');
    var g = hit ? JSON.parse(hit) : null;
    pop = document.createElement('div');
    pop.id = 'pocket-tr-pop';
    pop.textContent = g ? g.headword + ' → ' + g.translation : word + ': not in the dictionaries on this device';
    var r = t.getBoundingClientRect();
    pop.style.left = Math.max(8, r.left + window.scrollX) + 'px';
    pop.style.top = (r.bottom + window.scrollY + 6) + 'px';
    document.body.appendChild(pop);
    AndroidTranslate.popOpen(true);
  });

  if (window.pocketTrSettings) window.pocketTrBoot();
})();
"""
