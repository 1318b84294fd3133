/*
 * Builds the reader page and runs the screen that shows it. wrapSnapshot puts the stored HTML in
 * an HTML shell: the user's prefs become data-* attributes, which the stylesheet's selectors turn
 * into colours, fonts and spacing, and page scripts handle images, reading position, paging,
 * highlights and word-level speech. ReaderActivity loads that page, or a pdf.js view served from
 * the APK's assets, into one WebView. It answers the page's requests and script calls through
 * JavaScript interfaces. It also saves and restores the reading position by asking the page's
 * pocketProgress and pocketTargetY functions. The scroll is only read or applied after
 * onPageFinished has set pageLoaded, so a half-loaded page never overwrites or receives a
 * position.
 */
package app.welmevo.pocket.ui.reader

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.R
import app.welmevo.pocket.data.BookFiles
import app.welmevo.pocket.data.PdfCover
import app.welmevo.pocket.data.api.Article
import app.welmevo.pocket.data.api.LookupResponse
import app.welmevo.pocket.data.api.SingleArticleResponse
import app.welmevo.pocket.data.api.TocEntry
import app.welmevo.pocket.databinding.ActivityReaderBinding
import app.welmevo.pocket.ui.browser.AppBrowser
import java.io.File
import java.time.Instant
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Stylesheet for the reader shell. Every typography and theme option is
 * driven by a data-* attribute on the root element, so switching prefs only
 * needs the attributes to change.
 */
private val READER_CSS = """
:root {
  /* Defaults overridden by per-theme blocks. */
  --bg: #16161d;
  --surface: #1e1e26;
  --border: #2c2c36;
  --text: #e6e1d3;
  --text-dim: #9aa0ab;
  --link: #ffd17a;
  --rule: #d4af37;
  --code-bg: #23232c;
  --mark: rgba(212, 175, 55, 0.45);
  --font-body: -apple-system, system-ui, "Helvetica Neue", Arial, sans-serif;
  /* Headings default to whatever the body font is — every preset
     font now propagates to titles + subheads + article headline.
     Specific data-font blocks may override this for a display face. */
  --font-headings: var(--font-body);
  --reader-size: 17px;
  --reader-leading: 1.65;
  --reader-width: 720px;
  --reader-align: left;
  --reader-para-gap: 1.05em;
}

/* ── Themes ─────────────────────────────────────────────────── */
:root[data-theme="light"], body[data-theme="light"] { --bg: #f5efe6; --surface: #fff; --border: #ddd; --text: #1a1a2e; --text-dim: #555; --link: #2a4365; --rule: #d4af37; --code-bg: #ece5d8; --mark: #f4d03f; }
:root[data-theme="sepia"], body[data-theme="sepia"] { --bg: #f4ecd8; --surface: #fbf6e6; --border: #d9ceb1; --text: #3a2e1f; --text-dim: #6b5a42; --link: #6b3a1c; --rule: #b08442; --code-bg: #e8dfc4; --mark: #f4c95d; }
:root[data-theme="cream"], body[data-theme="cream"] { --bg: #fbf3e3; --surface: #fff9eb; --border: #e7dcc4; --text: #2c2616; --text-dim: #6b5a3a; --link: #8b5a1c; --rule: #d4af37; --code-bg: #efe5cb; --mark: #ffe28a; }
:root[data-theme="mint"], body[data-theme="mint"]  { --bg: #effaf3; --surface: #f7fdf9; --border: #c7e6d4; --text: #1c3a2c; --text-dim: #527c66; --link: #2f7d59; --rule: #5fa884; --code-bg: #dff0e6; --mark: #b5e6c5; }
:root[data-theme="rose"], body[data-theme="rose"]  { --bg: #fdf2f4; --surface: #fff7f9; --border: #ecc7d2; --text: #3a1c25; --text-dim: #7d5260; --link: #ad3d65; --rule: #e07a99; --code-bg: #f4dde4; --mark: #f7b7c8; }
:root[data-theme="high-contrast"], body[data-theme="high-contrast"] { --bg: #fff; --surface: #fff; --border: #000; --text: #000; --text-dim: #333; --link: #00e; --rule: #000; --code-bg: #f0f0f0; --mark: #ffe600; }
:root[data-theme="nord-light"], body[data-theme="nord-light"] { --bg: #eceff4; --surface: #e5e9f0; --border: #d8dee9; --text: #2e3440; --text-dim: #4c566a; --link: #5e81ac; --rule: #88c0d0; --code-bg: #d8dee9; --mark: #ebcb8b; }
:root[data-theme="dark"], body[data-theme="dark"]  { --bg: #16161d; --surface: #1e1e26; --border: #2c2c36; --text: #e6e1d3; --text-dim: #9aa0ab; --link: #ffd17a; --rule: #d4af37; --code-bg: #23232c; --mark: rgba(212,175,55,0.45); }
:root[data-theme="solarized"], body[data-theme="solarized"] { --bg: #002b36; --surface: #073642; --border: #094553; --text: #fdf6e3; --text-dim: #93a1a1; --link: #b58900; --rule: #cb4b16; --code-bg: #073642; --mark: rgba(181, 137, 0, 0.5); }
:root[data-theme="nord"], body[data-theme="nord"]  { --bg: #2e3440; --surface: #3b4252; --border: #4c566a; --text: #eceff4; --text-dim: #d8dee9; --link: #88c0d0; --rule: #88c0d0; --code-bg: #3b4252; --mark: rgba(235, 203, 139, 0.5); }
:root[data-theme="gruvbox"], body[data-theme="gruvbox"] { --bg: #282828; --surface: #3c3836; --border: #504945; --text: #ebdbb2; --text-dim: #bdae93; --link: #fabd2f; --rule: #d65d0e; --code-bg: #3c3836; --mark: rgba(250, 189, 47, 0.45); }
:root[data-theme="dracula"], body[data-theme="dracula"] { --bg: #282a36; --surface: #44475a; --border: #6272a4; --text: #f8f8f2; --text-dim: #bd93f9; --link: #ff79c6; --rule: #ffb86c; --code-bg: #44475a; --mark: rgba(255, 184, 108, 0.45); }

/* ── Fonts (body) — block generated from FONT_FAMILIES in ReaderPrefs ── */
:root[data-font="system"]             { --font-body: -apple-system, system-ui, "Helvetica Neue", Arial, sans-serif; }
:root[data-font="fraunces"]           { --font-body: "Fraunces", Georgia, serif; }
:root[data-font="literata"]           { --font-body: "Literata", Georgia, serif; }
:root[data-font="newsreader"]         { --font-body: "Newsreader", Georgia, serif; }
:root[data-font="playfair-display"]   { --font-body: "Playfair Display", Georgia, serif; }
:root[data-font="dm-serif-display"]   { --font-body: "DM Serif Display", Georgia, serif; }
:root[data-font="cormorant-garamond"] { --font-body: "Cormorant Garamond", Garamond, Georgia, serif; }
:root[data-font="spectral"]           { --font-body: "Spectral", Georgia, serif; }
:root[data-font="source-serif-4"]     { --font-body: "Source Serif 4", Georgia, serif; }
:root[data-font="lora"]               { --font-body: "Lora", Georgia, serif; }
:root[data-font="crimson-pro"]        { --font-body: "Crimson Pro", Georgia, serif; }
:root[data-font="ebgaramond"]         { --font-body: "EB Garamond", Garamond, Georgia, serif; }
:root[data-font="ibm-plex-serif"]     { --font-body: "IBM Plex Serif", Georgia, serif; }
:root[data-font="merriweather"]       { --font-body: "Merriweather", Georgia, serif; }
:root[data-font="bitter"]             { --font-body: "Bitter", Georgia, serif; }
:root[data-font="pt-serif"]           { --font-body: "PT Serif", Georgia, serif; }
:root[data-font="domine"]             { --font-body: "Domine", Georgia, serif; }
:root[data-font="inter"]              { --font-body: "Inter", system-ui, sans-serif; }
:root[data-font="atkinson"]           { --font-body: "Atkinson Hyperlegible", system-ui, sans-serif; }
:root[data-font="space-grotesk"]      { --font-body: "Space Grotesk", system-ui, sans-serif; --font-headings: "Space Grotesk", system-ui, sans-serif; }
:root[data-font="dm-sans"]            { --font-body: "DM Sans", system-ui, sans-serif; }
:root[data-font="ibm-plex-sans"]      { --font-body: "IBM Plex Sans", system-ui, sans-serif; }
:root[data-font="source-sans-3"]      { --font-body: "Source Sans 3", system-ui, sans-serif; }
:root[data-font="lato"]               { --font-body: "Lato", system-ui, sans-serif; }
:root[data-font="open-sans"]          { --font-body: "Open Sans", system-ui, sans-serif; }
:root[data-font="nunito-sans"]        { --font-body: "Nunito Sans", system-ui, sans-serif; }
:root[data-font="plus-jakarta-sans"]  { --font-body: "Plus Jakarta Sans", system-ui, sans-serif; }
:root[data-font="mono"]               { --font-body: "JetBrains Mono", ui-monospace, SFMono-Regular, Menlo, monospace; }
:root[data-font="ibm-plex-mono"]      { --font-body: "IBM Plex Mono", ui-monospace, monospace; }
:root[data-font="fira-code"]          { --font-body: "Fira Code", ui-monospace, monospace; }

/* ── Sizes ──────────────────────────────────────────────────── */
:root[data-size="xxs"] { --reader-size: 12px; }
:root[data-size="xs"]  { --reader-size: 13.5px; }
:root[data-size="s"]   { --reader-size: 15px; }
:root[data-size="m"]   { --reader-size: 17px; }
:root[data-size="l"]   { --reader-size: 19px; }
:root[data-size="xl"]  { --reader-size: 21px; }
:root[data-size="xxl"] { --reader-size: 24px; }
:root[data-size="xxxl"] { --reader-size: 27px; }
:root[data-size="4xl"] { --reader-size: 30px; }
:root[data-size="5xl"] { --reader-size: 34px; }
:root[data-size="6xl"] { --reader-size: 38px; }
:root[data-size="7xl"] { --reader-size: 42px; }

/* ── Line height ──────────────────────────────────────────── */
:root[data-leading="tight"]  { --reader-leading: 1.45; }
:root[data-leading="normal"] { --reader-leading: 1.65; }
:root[data-leading="loose"]  { --reader-leading: 1.85; }
:root[data-leading="wide"]   { --reader-leading: 2.05; }
:root[data-leading="widest"] { --reader-leading: 2.3; }

/* ── Width ──────────────────────────────────────────────────── */
:root[data-width="narrow"] { --reader-width: 560px; }
:root[data-width="normal"] { --reader-width: 720px; }
:root[data-width="wide"]   { --reader-width: 900px; }

/* ── Alignment ────────────────────────────────────────────── */
:root[data-align="left"]    { --reader-align: left; }
:root[data-align="justify"] { --reader-align: justify; }

/* ── Paragraph spacing ──────────────────────────────────────── */
:root[data-paragraphs="tight"]  { --reader-para-gap: 0.75em; }
:root[data-paragraphs="normal"] { --reader-para-gap: 1.05em; }
:root[data-paragraphs="airy"]   { --reader-para-gap: 1.5em; }

/* ── Hyphenation ──────────────────────────────────────────── */
:root[data-hyphens="on"] body { hyphens: auto; -webkit-hyphens: auto; }

/* ── Body shell ───────────────────────────────────────────── */
* { box-sizing: border-box; }
html, body { margin: 0; padding: 0; background: var(--bg); }
body {
  color: var(--text);
  font-family: var(--font-body);
  font-size: var(--reader-size);
  line-height: var(--reader-leading);
  text-align: var(--reader-align);
  padding: 24px 18px 60px;
  max-width: var(--reader-width);
  margin: 0 auto;
  word-wrap: break-word;
}

/* ── Article headline (prepended) ───────────────────────────── */
h1.article-headline {
  font-family: var(--font-headings) !important;
  font-size: 1.85em !important;
  line-height: 1.22 !important;
  letter-spacing: -0.015em !important;
  font-weight: 700 !important;
  color: var(--text) !important;
  margin: 0 0 0.4em !important;
  text-align: left !important;
}

/* ── Heading hierarchy ──────────────────────────────────────── */
/* !important on color so any source-inherited inline color (rare,
   since DOMPurify strips style attrs, but defensive) loses. Tested:
   without these, body text would track the theme but some snapshots
   left headings with the default theme's color. */
h1, h2, h3, h4, h5, h6 {
  font-family: var(--font-headings) !important;
  line-height: 1.22;
  letter-spacing: -0.015em;
  color: var(--text) !important;
  font-weight: 700;
  text-align: left;
}
h1 { font-size: 1.85em; margin: 1.4em 0 0.55em; }
h2 { font-size: 1.45em; margin: 1.6em 0 0.5em; }
h3 { font-size: 1.2em;  margin: 1.4em 0 0.45em; letter-spacing: -0.005em; }
h4 { font-size: 1.05em; margin: 1.2em 0 0.4em; letter-spacing: 0; }
h5, h6 { font-size: 0.95em; margin: 1.0em 0 0.35em; text-transform: uppercase; color: var(--text-dim) !important; }

/* Dek / standfirst — when an h2 or h3 immediately follows the article
   headline, treat it as a sub-headline (the dek/standfirst) and render
   it lighter + smaller + italic so it doesn't compete with the title. */
h1.article-headline + h2,
h1.article-headline + h3 {
  font-family: var(--font-body) !important;
  font-size: 1.05em !important;
  line-height: 1.4 !important;
  font-weight: 400 !important;
  font-style: italic;
  color: var(--text-dim) !important;
  letter-spacing: 0 !important;
  margin: 0 0 1.4em !important;
}

p { margin: 0 0 var(--reader-para-gap); }

/* ── Drop cap ─────────────────────────────────────────────── */
:root[data-dropcap="on"] h1.article-headline + p::first-letter,
:root[data-dropcap="on"] h1.article-headline + figure + p::first-letter {
  font-family: var(--font-headings);
  float: left;
  font-size: 3.5em;
  line-height: 0.9;
  padding: 0.1em 0.1em 0 0;
  font-weight: 700;
  color: var(--rule);
}

/* ── Links ──────────────────────────────────────────────────── */
a { color: var(--link); text-decoration: underline; text-underline-offset: 2px; }
a:active { opacity: 0.7; }

/* ── Figures + images ───────────────────────────────────────── */
img { max-width: 100%; height: auto; display: block; margin: 1.2em auto; border-radius: 4px; }
picture { display: block; margin: 1.2em auto; }
picture img { margin: 0; }
figure { margin: 1.6em 0; }
figure img, figure picture { margin: 0; }
figcaption {
  margin-top: 0.6em;
  font-size: 0.85em;
  line-height: 1.45;
  color: var(--text-dim);
  text-align: center;
  font-style: italic;
}
figcaption small, figcaption cite, figcaption .credit {
  display: block;
  font-size: 0.85em;
  margin-top: 0.25em;
  font-style: normal;
  opacity: 0.8;
  letter-spacing: 0.02em;
}
svg { max-width: 100%; height: auto; }
img:not([src]), img[src=""] { display: none; }

/* ── Quotes ─────────────────────────────────────────────────── */
blockquote { border-left: 3px solid var(--rule); padding-left: 16px; margin: 1.2em 0; color: var(--text-dim); }
blockquote.pullquote, blockquote.pull-quote {
  border-left: none;
  padding: 0;
  margin: 1.6em 0;
  text-align: center;
  font-style: italic;
  font-size: 1.15em;
  color: var(--text);
}

/* ── Code ───────────────────────────────────────────────────── */
pre, code { background: var(--code-bg); border-radius: 4px; font-family: ui-monospace, SFMono-Regular, Menlo, monospace; }
code { padding: 2px 5px; font-size: 0.92em; }
pre  { padding: 12px; overflow-x: auto; }
pre code { background: transparent; padding: 0; }

/* ── Lists ──────────────────────────────────────────────────── */
ul, ol { padding-left: 1.4em; margin: 1em 0; }
li { margin: 0.35em 0; }

/* ── Tables ─────────────────────────────────────────────────── */
table { display: block; overflow-x: auto; border-collapse: collapse; margin: 1.2em 0; max-width: 100%; }
th, td { padding: 6px 10px; border: 1px solid var(--border); text-align: left; }
th { font-weight: 700; }

hr { border: 0; border-top: 1px solid var(--border); margin: 1.6em 0; }
mark { background: var(--mark); color: inherit; padding: 0; }

/* Click-to-speak — word-level spans inserted at page-load. Subtle
   hover/active feedback so it's discoverable but not distracting. */
.cs-word { cursor: pointer; transition: background 0.2s; border-radius: 2px; }
.cs-word:active { background: var(--mark); }
/* Currently-spoken word during TTS playback. Smooth fill so the eye
   can track without each transition feeling like a jump. */
.cs-word.cs-active {
  background: var(--mark);
  box-shadow: 0 0 0 2px var(--mark);
  border-radius: 3px;
}

/* Highlights — color comes from inline style on each mark so each
   saved highlight keeps its picked color regardless of theme. */
mark.pocket-hl { cursor: pointer; padding: 0 1px; border-radius: 2px; }
mark.pocket-hl[data-pending] { outline: 1px dashed currentColor; outline-offset: 1px; }
/* Highlights with attached notes get a small marker — bottom border
   plus a tiny note glyph at the end of the run. */
mark.pocket-hl[data-note] {
  border-bottom: 2px dotted var(--rule);
}
mark.pocket-hl[data-note]::after {
  content: " ✎";
  font-size: 0.75em;
  opacity: 0.7;
  vertical-align: super;
}

/* ── Paged reading ─────────────────────────────────────────── */
/* Screen-sized pages, turned by the page script (an edge tap or a swipe), not panned by the
   finger. Not overflow: hidden, which would stop the app's own scrolling to a saved position
   too. Horizontal: the root's columns, one screen wide and high, side by side; the body's side
   padding comes again on every page. Vertical: the article a screen high at a time. */
:root[data-readmode="page"] { touch-action: none; }
:root[data-readmode="page"][data-pagedir="horizontal"] {
  height: 100vh;
  padding: 24px 0;
  column-width: 100vw;
  column-gap: 0;
  column-fill: auto;
}
:root[data-readmode="page"][data-pagedir="horizontal"] body { padding-top: 0; padding-bottom: 0; }
:root[data-readmode="page"] img { max-height: calc(100vh - 48px); }
""".trimIndent()

/**
 * Wraps sanitized snapshot HTML in the reader shell: the prefs become
 * data-* attributes on <html> and <body>, custom themes are appended as
 * extra CSS blocks, and the page scripts for image fixup, highlights and
 * click-to-speak are added at the end.
 */
fun wrapSnapshot(
    title: String,
    snapshotHtml: String,
    prefs: Map<String, String>,
    customThemes: List<CustomTheme> = emptyList(),
): String {
    // Each pref entry becomes one attribute, joined by spaces in the map's iteration order. For
    // example, {theme=sepia, size=l} gives data-theme="sepia" data-size="l". The same string goes
    // on both <html> and <body>, because the theme blocks match either :root or body, while the
    // font, size and layout blocks match :root only.
    val dataAttrs = prefs.entries.joinToString(" ") { "data-${it.key}=\"${escAttr(it.value)}\"" }
    val safeTitle = esc(title)
    // A blank title adds no headline. Then the dek and drop-cap rules, which select
    // h1.article-headline + p and h1.article-headline + h2/h3, match nothing in the page.
    val titleBlock = if (title.isNotBlank()) "<h1 class=\"article-headline\">$safeTitle</h1>" else ""
    // Custom themes are named by list position, so the first becomes custom-0 and the second
    // custom-1. A pref value refers to a custom theme only as long as the list keeps the same
    // order.
    val customCss = customThemes.mapIndexed { i, t -> t.toCssBlock("custom-$i") }.joinToString("\n")
    // The returned page holds the stylesheet, the custom CSS, the prefs attributes, the headline
    // and the snapshot, followed by the inline scripts. The relative pdfjs/ink.js source resolves
    // against the base URL that showSnapshot loads the page under.
    return """
<!doctype html>
<html $dataAttrs>
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<meta name="referrer" content="no-referrer">
<link rel="preconnect" href="https://fonts.googleapis.com">
<link rel="preconnect" href="https://fonts.gstatic.com" crossorigin>
<link href="https://fonts.googleapis.com/css2?family=Bitter:ital,wght@0,400..700;1,400..700&family=Cormorant+Garamond:ital,wght@0,400..700;1,400..700&family=Crimson+Pro:ital,wght@0,400..700;1,400..700&family=DM+Sans:wght@400..700&family=DM+Serif+Display:ital@0;1&family=Domine:wght@400..700&family=EB+Garamond:ital,wght@0,400..700;1,400..700&family=Fira+Code:wght@400..600&family=Fraunces:opsz,wght@9..144,400..700&family=IBM+Plex+Mono:wght@400..600&family=IBM+Plex+Sans:wght@400..700&family=IBM+Plex+Serif:ital,wght@0,400..700;1,400..700&family=Inter:wght@400..700&family=JetBrains+Mono:wght@400..500&family=Lato:wght@400;700&family=Literata:opsz,wght@7..72,400..700&family=Lora:ital,wght@0,400..700;1,400..700&family=Merriweather:wght@400;700&family=Newsreader:opsz,wght@6..72,400..700&family=Nunito+Sans:wght@400..700&family=Open+Sans:wght@400..700&family=PT+Serif:ital,wght@0,400;0,700;1,400&family=Playfair+Display:ital,wght@0,400..700;1,400..700&family=Plus+Jakarta+Sans:wght@400..700&family=Source+Sans+3:wght@400..700&family=Source+Serif+4:opsz,wght@8..60,400..700&family=Space+Grotesk:wght@400..700&family=Spectral:ital,wght@0,400;0,700;1,400&family=Atkinson+Hyperlegible:ital,wght@0,400;0,700;1,400&display=swap" rel="stylesheet">
<style>
$READER_CSS
$customCss
</style>
</head>
<body $dataAttrs>
$titleBlock
$snapshotHtml
<script>
// Image fixup — see notes in ReaderActivity for full reasoning.
(function () {
  var LAZY_SRC = ["data-src","data-lazy-src","data-original","data-image-src","data-full-src","data-hi-res-src"];
  var LAZY_SRCSET = ["data-srcset","data-lazy-srcset","data-original-srcset"];
  var imgs = document.querySelectorAll("img");
  for (var i = 0; i < imgs.length; i++) {
    var img = imgs[i];
    var src = (img.getAttribute("src") || "").trim();
    var isPlaceholder = !src || /^data:image\/(gif|svg)/.test(src) || /\b1x1\b|placeholder|spacer/.test(src);
    if (isPlaceholder) {
      for (var j = 0; j < LAZY_SRC.length; j++) {
        var v = img.getAttribute(LAZY_SRC[j]);
        if (v && v.trim()) { img.setAttribute("src", v.trim()); break; }
      }
    }
    if (!img.getAttribute("srcset")) {
      for (var k = 0; k < LAZY_SRCSET.length; k++) {
        var w = img.getAttribute(LAZY_SRCSET[k]);
        if (w && w.trim()) { img.setAttribute("srcset", w.trim()); break; }
      }
    }
    if (!img.hasAttribute("referrerpolicy")) img.setAttribute("referrerpolicy", "no-referrer");
    if (!img.hasAttribute("loading")) img.setAttribute("loading", "lazy");
    if (!img.hasAttribute("decoding")) img.setAttribute("decoding", "async");
  }
})();

// Reading position. The app reads it on leaving (pocketProgress: the share of the page
// scrolled, and the id of the heading last passed) and asks where a saved position or a
// contents entry lies (pocketTargetY, in CSS pixels); the app scrolls there itself.
// Paged (data-readmode="page"), both count along the page direction, sideways for horizontal
// pages; a heading counts as passed from its own page on, and a target is a page's start.
(function () {
  var root = document.documentElement;
  function paged() { return root.getAttribute('data-readmode') === 'page'; }
  function sideways() { return paged() && root.getAttribute('data-pagedir') === 'horizontal'; }
  // A page's size: sideways, the columns' own width, with the fraction of a pixel innerWidth drops.
  function screen() { return sideways() ? root.getBoundingClientRect().width : window.innerHeight; }
  function scrolled() { return sideways() ? window.scrollX : window.scrollY; }
  function edge(el) { var r = el.getBoundingClientRect(); return sideways() ? r.left : r.top; }
  // The furthest the view scrolls along the direction.
  function maxAt() { return Math.max(0, (sideways() ? root.scrollWidth : root.scrollHeight) - screen()); }
  window.pocketProgress = function () {
    var anchor = '';
    var hs = document.querySelectorAll('h1[id],h2[id],h3[id],h4[id],h5[id],h6[id]');
    for (var i = 0; i < hs.length && edge(hs[i]) <= (paged() ? screen() - 1 : 8); i++) anchor = hs[i].id;
    var m = maxAt();
    return { p: m > 0 ? Math.min(1, scrolled() / m) : 0, anchor: anchor };
  };
  // A share of the page wins over the heading: it is the finer of the two.
  window.pocketTargetY = function (p, anchor) {
    var el = anchor ? document.getElementById(anchor) : null;
    var heading = p == null && el;
    var y = heading ? edge(el) + scrolled() : Math.round((p || 0) * maxAt());
    if (!paged()) return y;
    var s = screen();
    return Math.min(maxAt(), (heading ? Math.floor(y / s) : Math.round(y / s)) * s);
  };

  // Turns to the next page start past the view (d = 1) or the last one before it (d = -1);
  // the last page stops at the end, so a turn back from it lands on the page it overlaps.
  function turn(d) {
    var s = screen(), at = scrolled() / s;
    var to = Math.max(0, Math.min(maxAt(), (d > 0 ? Math.floor(at + 0.01) + 1 : Math.ceil(at - 0.01) - 1) * s));
    if (sideways()) window.scrollTo(to, 0); else window.scrollTo(0, to);
  }
  // Paged, a tap on the fifth of the page at either end of its direction turns; the other
  // scripts never see it. A tap between goes on to them.
  function side(e) {
    var f = sideways() ? e.clientX / window.innerWidth : e.clientY / window.innerHeight;
    return !paged() ? 0 : f < 0.2 ? -1 : f > 0.8 ? 1 : 0;
  }
  window.addEventListener('click', function (e) {
    var d = side(e);
    if (d) { e.stopPropagation(); e.preventDefault(); turn(d); }
  }, true);
  window.addEventListener('dblclick', function (e) { if (side(e)) e.stopPropagation(); }, true);
  // A swipe along the direction turns too: one toward the start (left or up) turns forward.
  var start = null;
  window.addEventListener('touchstart', function (e) {
    start = e.touches.length === 1 ? { x: e.touches[0].clientX, y: e.touches[0].clientY } : null;
  }, { passive: true });
  window.addEventListener('touchend', function (e) {
    var t = e.changedTouches[0], s = start;
    start = null;
    if (!paged() || !s || !window.getSelection().isCollapsed) return;
    var d = sideways() ? s.x - t.clientX : s.y - t.clientY;
    var across = sideways() ? s.y - t.clientY : s.x - t.clientX;
    if (Math.abs(d) > 40 && Math.abs(d) > Math.abs(across)) turn(d > 0 ? 1 : -1);
  });
})();

// Highlight toolbar — listens for text selection, floats a small
// color picker above the selection, saves on tap via AndroidPocket
// bridge. Restored highlights arrive via window.pocketHlRestore(list)
// and are wrapped in <mark.pocket-hl> nodes; tapping a mark removes it.
(function () {
  if (typeof AndroidPocket === 'undefined') return;
  var COLORS = [
    { key: 'yellow', hex: '#f4d03f' },
    { key: 'green',  hex: '#7dd87d' },
    { key: 'blue',   hex: '#7ec7e8' },
    { key: 'pink',   hex: '#f0a7c6' },
  ];

  var bar = document.createElement('div');
  bar.id = 'pocket-hl-bar';
  bar.setAttribute('style', [
    'position:absolute', 'z-index:99999',
    'display:none', 'gap:6px', 'padding:6px',
    'background:#1f1b2e', 'border-radius:10px',
    'box-shadow:0 4px 14px rgba(0,0,0,0.45)',
  ].join(';'));
  for (var i = 0; i < COLORS.length; i++) {
    var c = COLORS[i];
    var btn = document.createElement('button');
    btn.setAttribute('data-c', c.key);
    btn.setAttribute('data-hex', c.hex);
    btn.setAttribute('style', 'width:32px;height:32px;border:none;border-radius:50%;background:' + c.hex + ';cursor:pointer;');
    bar.appendChild(btn);
  }
  document.body.appendChild(bar);

  function hideBar() { bar.style.display = 'none'; }

  document.addEventListener('selectionchange', function () {
    var sel = window.getSelection();
    if (!sel || sel.isCollapsed || sel.toString().trim().length < 3) return hideBar();
    var range = sel.getRangeAt(0);
    // Don't show inside our own bar (avoid loops).
    if (bar.contains(range.startContainer) || bar.contains(range.endContainer)) return;
    var rect = range.getBoundingClientRect();
    if (rect.width === 0 && rect.height === 0) return hideBar();
    bar.style.display = 'flex';
    var barW = 180;
    // Within the view, which paged reading may have scrolled sideways.
    var left = Math.max(window.scrollX + 8, Math.min(window.scrollX + window.innerWidth - barW - 8, rect.left + window.scrollX + rect.width / 2 - barW / 2));
    var top = rect.top + window.scrollY - 50;
    if (top < window.scrollY + 8) top = rect.bottom + window.scrollY + 8;
    bar.style.left = left + 'px';
    bar.style.top = top + 'px';
  });

  bar.addEventListener('mousedown', function (e) { e.preventDefault(); });  // keep selection
  bar.addEventListener('click', function (e) {
    var btn = e.target;
    if (!btn || !btn.getAttribute) return;
    var key = btn.getAttribute('data-c');
    var hex = btn.getAttribute('data-hex');
    if (!key) return;
    var sel = window.getSelection();
    if (!sel || sel.isCollapsed) return;
    var range = sel.getRangeAt(0);
    var text = sel.toString();
    // Compute W3C-style anchor: 32 chars before + 32 after the
    // selection. Lets us re-find the highlight on next load even
    // if the snapshot HTML has drifted slightly.
    var prefix = '', suffix = '';
    try {
      var pre = range.cloneRange(); pre.collapse(true);
      pre.setStart(document.body, 0);
      prefix = pre.toString().replace(/\s+/g, ' ').slice(-32).trim();
      var suf = range.cloneRange(); suf.collapse(false);
      suf.setEndAfter(document.body);
      suffix = suf.toString().replace(/\s+/g, ' ').slice(0, 32).trim();
    } catch (er) {}
    // Wrap immediately so user sees feedback; id will be filled in
    // by AndroidPocket bridge calling pocketHlOnSaved(...).
    try {
      var mark = document.createElement('mark');
      mark.className = 'pocket-hl';
      mark.setAttribute('data-pending', '1');
      mark.setAttribute('data-color', key);
      mark.style.background = hex;
      mark.style.color = 'inherit';
      // Not surroundContents: it throws when the selection crosses an element (a cs-word span).
      mark.appendChild(range.extractContents());
      range.insertNode(mark);
    } catch (er) {}
    try { AndroidPocket.saveHighlight(text, prefix, suffix, key); } catch (er) {}
    sel.removeAllRanges(); hideBar();
  });

  // Server returned an id for the most-recent save; tag the pending <mark>.
  window.pocketHlOnSaved = function (id, text) {
    var pending = document.querySelectorAll('mark.pocket-hl[data-pending="1"]');
    for (var i = 0; i < pending.length; i++) {
      // Compared without spaces: the selection's text spaces lines and paragraphs as rendered.
      if (pending[i].textContent.replace(/\s+/g, '') === text.replace(/\s+/g, '')) {
        pending[i].removeAttribute('data-pending');
        pending[i].setAttribute('data-hl-id', id);
        return;
      }
    }
  };

  // Tap an existing highlight → mini menu: Add/Edit Note or Delete.
  document.body.addEventListener('click', function (e) {
    // The tap lands on the cs-word span inside the mark once click-to-speak has wrapped the words.
    var t = e.target && e.target.closest ? e.target.closest('mark.pocket-hl') : null;
    if (!t) return;
    var id = t.getAttribute('data-hl-id');
    if (!id) return; // pending save
    var existingNote = t.getAttribute('data-note') || '';
    var choice = window.prompt(
      'Highlight options:\n  N = add/edit note\n  D = delete\n  (cancel to keep)',
      existingNote ? 'N' : 'N'
    );
    if (!choice) return;
    if (choice.toLowerCase() === 'd') {
      try { AndroidPocket.deleteHighlight(id); } catch (er) {}
      var parent = t.parentNode;
      while (t.firstChild) parent.insertBefore(t.firstChild, t);
      parent.removeChild(t);
    } else if (choice.toLowerCase() === 'n') {
      try { AndroidPocket.editHighlightNote(id, existingNote); } catch (er) {}
    }
  });
  // Bridge from Kotlin: write the saved note back so the indicator
  // shows + future menus pre-fill with the current note.
  window.pocketHlSetNote = function (id, note) {
    var els = document.querySelectorAll('mark.pocket-hl[data-hl-id="' + id + '"]');
    for (var i = 0; i < els.length; i++) {
      if (note) {
        els[i].setAttribute('data-note', note);
        els[i].setAttribute('title', note);
      } else {
        els[i].removeAttribute('data-note');
        els[i].removeAttribute('title');
      }
    }
  };

  // From the highlights drawer: a new colour, or the highlight deleted.
  window.pocketHlSetColor = function (id, color) {
    var hex = COLORS[0].hex;
    for (var k = 0; k < COLORS.length; k++) if (COLORS[k].key === color) hex = COLORS[k].hex;
    var els = document.querySelectorAll('mark.pocket-hl[data-hl-id="' + id + '"]');
    for (var i = 0; i < els.length; i++) { els[i].setAttribute('data-color', color); els[i].style.background = hex; }
  };
  window.pocketHlRemove = function (id) {
    var els = document.querySelectorAll('mark.pocket-hl[data-hl-id="' + id + '"]');
    for (var i = 0; i < els.length; i++) {
      var parent = els[i].parentNode;
      while (els[i].firstChild) parent.insertBefore(els[i].firstChild, els[i]);
      parent.removeChild(els[i]);
    }
  };

  // Restore on load. Each entry: {id, text, prefix, suffix, color, note}.
  window.pocketHlRestore = function (list) {
    if (!list || !list.length) return;
    var COLOR_HEX = { yellow:'#f4d03f', green:'#7dd87d', blue:'#7ec7e8', pink:'#f0a7c6' };
    for (var i = 0; i < list.length; i++) {
      var h = list[i];
      var hex = COLOR_HEX[h.color] || '#f4d03f';
      try {
        var range = findRangeByQuote(h.text, h.prefix, h.suffix);
        if (!range) continue;
        var mark = document.createElement('mark');
        mark.className = 'pocket-hl';
        mark.setAttribute('data-hl-id', h.id);
        mark.setAttribute('data-color', h.color || 'yellow');
        if (h.note) { mark.setAttribute('data-note', h.note); mark.setAttribute('title', h.note); }
        mark.style.background = hex;
        mark.style.color = 'inherit';
        mark.appendChild(range.extractContents());
        range.insertNode(mark);
      } catch (er) {}
    }
  };

  // W3C text-quote-ish locator: find the first occurrence of text in
  // the body's text nodes where the preceding chars match prefix and the
  // following match suffix. Returns a Range covering it, or null.
  // textContent, not innerText: rangeFromCharOffset counts in the raw text
  // nodes, and the prefix and suffix were taken with runs of space collapsed.
  // The quote is the rendered selection, whose runs of space (a line break
  // between paragraphs among them) need not be the raw text's: it is looked
  // for among the non-space characters, each kept with its place in the text.
  function findRangeByQuote(text, prefix, suffix) {
    var full = document.body.textContent || '';
    var bare = '', at = [];
    for (var i = 0; i < full.length; i++) if (!/\s/.test(full.charAt(i))) { bare += full.charAt(i); at.push(i); }
    var quote = text.replace(/\s+/g, '');
    var idx = 0, first = -1;
    while (quote && (idx = bare.indexOf(quote, idx)) !== -1) {
      var start = at[idx], end = at[idx + quote.length - 1] + 1;
      if (first < 0) first = idx;
      var before = full.substring(Math.max(0, start - 64), start).replace(/\s+/g, ' ');
      var after = full.substring(end, end + 64).replace(/\s+/g, ' ');
      var prefixOk = !prefix || before.indexOf(prefix) >= 0;
      var suffixOk = !suffix || after.indexOf(suffix) >= 0;
      if (prefixOk && suffixOk) return rangeFromCharOffset(start, end - start);
      idx += quote.length;
    }
    return first < 0 ? null : rangeFromCharOffset(at[first], at[first + quote.length - 1] + 1 - at[first]);
  }

  function rangeFromCharOffset(charIdx, len) {
    if (charIdx < 0) return null;
    var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT);
    var soFar = 0, startNode = null, startOffset = 0, endNode = null, endOffset = 0;
    while (walker.nextNode()) {
      var node = walker.currentNode;
      var nl = node.nodeValue.length;
      if (!startNode && soFar + nl > charIdx) {
        startNode = node; startOffset = charIdx - soFar;
      }
      if (startNode && soFar + nl >= charIdx + len) {
        endNode = node; endOffset = (charIdx + len) - soFar;
        break;
      }
      soFar += nl;
    }
    if (!startNode || !endNode) return null;
    var range = document.createRange();
    range.setStart(startNode, startOffset);
    range.setEnd(endNode, endOffset);
    return range;
  }
})();

// Reading-progress highlight bridge. Kotlin calls
// pocketTtsHighlight(chunkOffset, wordIdx, word) every ~90 ms during
// playback. We locate the matching cs-word span and pulse it.
(function () {
  var lastEl = null;
  window.pocketTtsClear = function () {
    if (lastEl) { lastEl.classList.remove('cs-active'); lastEl = null; }
  };
  window.pocketTtsHighlight = function (chunkOffset, wordIdx, word) {
    try {
      // The chunkOffset locates the start of the current chunk in
      // body.innerText. Find the first cs-word span at or after that
      // offset whose textContent equals `word`. Walk forward through
      // wordIdx matches.
      var spans = document.querySelectorAll('.cs-word');
      var matches = 0;
      for (var i = 0; i < spans.length; i++) {
        var off = parseInt(spans[i].getAttribute('data-cs-off') || '0', 10);
        if (off < chunkOffset) continue;
        if (spans[i].textContent === word || spans[i].textContent.replace(/[^a-zA-Z0-9']/g, '') === word.replace(/[^a-zA-Z0-9']/g, '')) {
          if (matches === wordIdx) {
            if (lastEl === spans[i]) return;
            if (lastEl) lastEl.classList.remove('cs-active');
            spans[i].classList.add('cs-active');
            lastEl = spans[i];
            // Scroll smoothly into view if off-screen.
            var rect = spans[i].getBoundingClientRect();
            var vh = window.innerHeight || document.documentElement.clientHeight;
            if (rect.top < 60 || rect.bottom > vh - 60) {
              spans[i].scrollIntoView({ block: 'center', behavior: 'smooth' });
            }
            return;
          }
          matches++;
        }
      }
    } catch (e) {}
  };
})();

// Click-to-speak: walk text nodes, wrap each word in a <span data-cs-off=N>
// where N is its offset in document.body.innerText. Tap any word → call
// AndroidTts.speakFrom(N) so TTS resumes from there. Lazy — only runs
// once after the page settles.
(function () {
  if (typeof AndroidTts === 'undefined') return;
  var done = false;
  function wrap() {
    if (done) return; done = true;
    try {
      var root = document.body;
      var walker = document.createTreeWalker(root, NodeFilter.SHOW_TEXT, {
        acceptNode: function (n) {
          var p = n.parentElement;
          if (!p) return NodeFilter.FILTER_REJECT;
          var tag = p.tagName;
          if (tag === 'SCRIPT' || tag === 'STYLE' || tag === 'CODE' || tag === 'PRE') return NodeFilter.FILTER_REJECT;
          if (p.classList && p.classList.contains('cs-word')) return NodeFilter.FILTER_REJECT;
          return NodeFilter.FILTER_ACCEPT;
        }
      });
      var nodes = []; var n;
      while ((n = walker.nextNode())) nodes.push(n);
      // Build canonical text in lockstep with the spans we create.
      // This text is what we ship to AndroidTts.setText so that
      // every cs-word's data-cs-off offset is a valid index into it.
      var canonical = '';
      for (var i = 0; i < nodes.length; i++) {
        var t = nodes[i].nodeValue || '';
        var parent = nodes[i].parentNode;
        if (!parent) continue;
        var frag = document.createDocumentFragment();
        var parts = t.split(/(\s+)/);
        // Force a space between adjacent text nodes if there isn't one,
        // so headlines + paragraphs from different elements don't
        // run together when concatenated.
        if (canonical.length > 0 && !/\s$/.test(canonical) && parts.length > 0 && !/^\s/.test(parts[0])) {
          canonical += ' ';
        }
        for (var j = 0; j < parts.length; j++) {
          var piece = parts[j];
          if (!piece) continue;
          if (/^\s+$/.test(piece)) {
            frag.appendChild(document.createTextNode(piece));
            canonical += piece;
          } else {
            var span = document.createElement('span');
            span.className = 'cs-word';
            span.setAttribute('data-cs-off', String(canonical.length));
            span.textContent = piece;
            frag.appendChild(span);
            canonical += piece;
          }
        }
        parent.replaceChild(frag, nodes[i]);
      }
      try { AndroidTts.setText(canonical); } catch (e) {}
      document.body.addEventListener('click', function (e) {
        var t = e.target;
        if (!t || !t.classList || !t.classList.contains('cs-word')) return;
        var off = parseInt(t.getAttribute('data-cs-off') || '0', 10);
        try { AndroidTts.speakFrom(off); } catch (err) {}
        // Brief visual feedback
        t.style.background = 'var(--mark)';
        setTimeout(function () { t.style.background = ''; }, 400);
      }, false);
    } catch (e) {}
  }
  if (document.readyState === 'complete' || document.readyState === 'interactive') {
    setTimeout(wrap, 60);
  } else {
    document.addEventListener('DOMContentLoaded', function(){ setTimeout(wrap, 60); }, { once: true });
  }
})();
</script>
<script src="pdfjs/ink.js"></script>
<script>$LOOKUP_TRIGGER_JS</script>
<script>$TRANSLATION_OVERLAY_JS</script>
</body>
</html>
""".trimIndent()
}

/**
 * `&` must be replaced first. If it ran later, the `&lt;` produced for `<` would turn into
 * `&amp;lt;` and display literally as `&lt;`. For example, `Q&A <Live>` becomes `Q&amp;A
 * &lt;Live&gt;`. Double quotes also become `&quot;`, so the result fits both element text and a
 * double-quoted attribute value. Single quotes are left unchanged, and an empty string returns
 * empty.
 */
private fun esc(s: String): String =
    s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/**
 * Only double quotes are replaced, because the result is always placed inside a double-quoted
 * attribute value in wrapSnapshot. For example, `wide"x` becomes `wide&quot;x`. CSS attribute
 * selectors compare the decoded value, so a pref value without quotes matches its data-* block
 * exactly as stored.
 */
private fun escAttr(s: String): String = s.replace("\"", "&quot;")

/** Reads the enrich reply, the one raw article reply of the reader. */
private val replyJson = Json { ignoreUnknownKeys = true }

/**
 * The reader: one saved article, its snapshot wrapped by [wrapSnapshot] in a [ReaderWebView], or
 * its PDF in the pdf.js view (`assets/pdfjs/viewer.html`). It opens from the copy kept on the
 * device when there is one, keeps the reading position on the server, and offers the contents,
 * the notes, a fuller re-read of the page, the original page and the original file. Members that
 * the helper files of this package call are not private.
 */
class ReaderActivity : AppCompatActivity() {

    /**
     * The three lateinit fields are set in onCreate. If the intent has no article_id, the activity
     * finishes before binding or prefs are assigned, so nothing that reads them may run in that
     * case.
     */
    lateinit var binding: ActivityReaderBinding
    lateinit var prefs: ReaderPrefs
    lateinit var articleId: String
    private var articleTitle = ""

    /**
     * The URL stays null until it is known. updateOriginalButton shows the button for null, and
     * onOriginalClick then looks the page up before opening it.
     */
    var articleUrl: String? = null
    /**
     * The kind comes from the intent. The value "pdf" picks the PDF load path and the Save
     * original menu item, and "epub" also gets Save original instead of Rescrape and Enrich.
     */
    var articleKind: String? = null
    /**
     * While this list is empty the Contents menu item stays hidden; pushHasToc re-checks it once
     * the list changes.
     */
    var articleToc: List<TocEntry> = emptyList()
    /**
     * The text the Notes dialog opens with. Saving replaces it here before the server is patched,
     * so reopening the dialog shows the new text even if the patch has not finished.
     */
    var articleNotes: String = ""

    /** The PDF shown, from the device or downloaded; the view fetches it as [PDF_PATH]. */
    @Volatile var pdfFile: File? = null

    /** The page the PDF view opens at: the saved reading position. */
    @Volatile var pdfStartPage: Int = 1

    /** A saved position waiting for the page to finish loading, applied once. */
    var htmlRestoreProgress: Double? = null
    /**
     * The id of a heading to restore to. If a share of the page is also set, pocketTargetY prefers
     * the share and ignores the heading.
     */
    var htmlRestoreAnchor: String? = null

    /** The view an export prints from, held while the system's printing draws from it. */
    var printView: WebView? = null

    /** The page in the web view has finished loading; until then there is no position to read. */
    private var pageLoaded = false

    /**
     * Built once in onCreate, after articleKind is read, because the items it offers depend on the
     * kind. pushHasToc reads it, so that must not run before onCreate has built it.
     */
    private lateinit var moreMenu: PopupMenu

    /** Reading aloud (ReaderSpeech.kt): the speech button and the page's word taps drive it. */
    val speech by lazy { ReaderSpeech(this) }
    /**
     * Reading this property creates ReaderSpeech through the lazy delegate on first use.
     */
    val tts: TtsService get() = speech.tts

    /** The snapshot shown, as the server sent it (the translation overlay may ask for it). */
    var rawSnapshot: String? = null

    /** What the look-up pane's save button `AndroidLexicon.save(i)` sends, by i. */
    var lastLookups: List<LexiconSaveData?> = emptyList()

    /** A look-up result as the word list keeps it: [targetLang] only for a translation. */
    data class LexiconSaveData(
        val term: String,
        val mode: String,
        val targetLang: String?,
        val context: String?,
        val data: LookupResponse,
    )

    /**
     * Computed again on each read from the app and articleId, so it follows articleId as long as
     * that has been set.
     */
    private val snapshotUrl: String
        get() = snapshotUrl(PocketApp.get(), articleId)

    /**
     * The order of steps matters. articleId must exist before anything else, prefs before
     * setUpWebView hands them to the translation bridge, and the menu and WebView must be set up
     * before the load coroutine can call pushHasToc or load a page.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an article id there is nothing to show: finish() is called and onCreate returns
        // before any view is inflated.
        articleId = intent.getStringExtra("article_id") ?: return finish()
        articleTitle = intent.getStringExtra("title").orEmpty()
        articleKind = intent.getStringExtra("kind")
        binding = ActivityReaderBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = ReaderPrefs(this)
        binding.readerTitle.text = articleTitle.ifBlank { getString(R.string.reader_title) }
        binding.readerBack.setOnClickListener { finish() }
        binding.readerOriginal.setOnClickListener { onOriginalClick() }
        moreMenu = buildMoreMenu()
        binding.readerMore.setOnClickListener { moreMenu.show() }
        setUpWebView()
        setUpPrefsAndSpeech()
        setUpPen()
        val app = PocketApp.get()
        // The load runs in lifecycleScope, so it is cancelled when the activity is destroyed. The
        // value "pdf" goes to loadPdf, and every other kind, null included, goes to loadHtml.
        lifecycleScope.launch { if (articleKind == "pdf") loadPdf(app, articleId) else loadHtml(app) }
    }

    override fun onPause() {
        super.onPause()
        // Only saved once onPageFinished has set pageLoaded. Before that, the page's
        // pocketProgress is not there yet or would report 0, and that would overwrite the stored
        // position.
        if (pageLoaded) saveProgress()
    }

    /**
     * Sets up the single WebView: the page callbacks, the asset and PDF responses, the progress
     * bar on scroll, and the three JavaScript interfaces. onCreate calls it before the first load.
     */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun setUpWebView() {
        val wv = binding.readerWebview
        // JavaScript is required because every feature past plain text runs in the page scripts
        // and the pdf.js view.
        wv.settings.javaScriptEnabled = true
        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // Set here, and cleared by showSnapshot, so saveProgress and
                // applyHtmlProgressIfLoaded act only on a page that has finished loading.
                pageLoaded = true
                hideLoading()
                // Prefs or translation settings sent while the page was loading were lost with it;
                // the prefs set the layout that the reading position is then restored in.
                applyPrefs()
                // Runs on every finished load, so a snapshot reloaded after Rescrape or Enrich
                // gets the translation overlay again.
                bootTranslations()
                // Applies a saved position only if one has already arrived. If it comes later, the
                // code that delivers it calls applyHtmlProgressIfLoaded again, and the second of
                // the two calls does the scroll.
                applyHtmlProgressIfLoaded()
                // Highlights are restored last, after the prefs and the scroll have been applied
                // to the finished page.
                restoreHighlights()
            }

            // The PDF view's page and pdf.js come from the APK's assets, the PDF from [pdfFile].
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                // This callback runs off the main thread, which is why pdfFile and pdfStartPage
                // are @Volatile. Any request that is not to PAGE_HOST returns null, which leaves
                // it to the WebView's normal loading.
                val url = request?.url ?: return null
                val path = url.path ?: return null
                if (url.host != PAGE_HOST) return null
                return when {
                    // Serves the PDF as a stream from the file. While pdfFile is still null this
                    // returns null, and the WebView loads the address itself.
                    path == PDF_PATH -> pdfFile?.let { WebResourceResponse("application/pdf", null, it.inputStream()) }
                    // Asset paths drop the leading slash: /pdfjs/viewer.html opens
                    // pdfjs/viewer.html from the APK, and the article page's pdfjs/ink.js is
                    // served the same way. A missing asset throws, and runCatching turns that into
                    // null.
                    path.startsWith("/pdfjs/") -> runCatching {
                        WebResourceResponse(
                            if (path.endsWith(".js")) "text/javascript" else "text/html",
                            "utf-8",
                            assets.open(path.removePrefix("/")),
                        )
                    }.getOrNull()
                    else -> null
                }
            }
        }
        // Every scroll, by the finger or by scrollToCss, updates the progress bar from the
        // WebView's own scroll offset, not from the page script.
        wv.setOnScrollChangeListener { _, _, _, _, _ -> showReadingProgress() }
        // The highlight menu of the page asks with window.prompt, which needs a chrome client.
        wv.webChromeClient = WebChromeClient()
        // Before the first load: the page scripts look for both once, as the page loads.
        wv.addJavascriptInterface(PocketBridge(), "AndroidPocket")
        // The click-to-speak script checks for AndroidTts once when the page runs, so the
        // interface has to be registered before the first load.
        wv.addJavascriptInterface(TtsBridge(), "AndroidTts")
        // The translation bridge gets prefs, which is why onCreate creates them before calling
        // setUpWebView.
        wv.addJavascriptInterface(TranslationBridge(this, wv, articleId, prefs, ReaderTranslationHost(this)), "AndroidTranslate")
    }

    /** Paints the copy kept on the device at once and refreshes it in the background; without one, fetches it. */
    private suspend fun loadHtml(app: PocketApp) {
        // Read once before any suspension, so the background refresh and the first fetch use the
        // same address.
        val url = snapshotUrl
        val cached = withContext(Dispatchers.IO) { cachedSnapshot(app, articleId) }
        if (cached != null) {
            // The copy on the device is painted at once. The refresh runs in the app's scope so it
            // can finish after the reader closes, and it gets the cached copy as well.
            showSnapshot(cached)
            app.appScope.launch { cacheFetchedSnapshot(url, app, cached, articleId) }
        } else {
            // Without a copy on the device the snapshot is fetched on the IO dispatcher. A
            // successful reply with null HTML means the server has no copy, which is different
            // from a failed request.
            withContext(Dispatchers.IO) { fetchSnapshot(url, app) }
                .onSuccess { html ->
                    if (html == null) {
                        showMessage("No copy of this page has been saved yet. Rescrape or Enrich in the menu may find one.")
                    } else {
                        // Stored before it is shown, so the next opening takes the immediate path
                        // above.
                        withContext(Dispatchers.IO) { storeSnapshot(app, articleId, html) }
                        showSnapshot(html)
                    }
                }
                .onFailure { showMessage("Couldn't load the article: ${it.message}") }
        }
        // The article record loads after the page has been handed to the WebView, and only then is
        // the saved position looked up. The page therefore loads while both are under way.
        ReaderArticleLoader(articleId, this).load()
        withContext(Dispatchers.IO) { restoreHtmlProgress(articleId) }
    }

    /**
     * Clearing pageLoaded makes saveProgress and position restores wait for the new page. The
     * unwrapped HTML is kept in rawSnapshot, and the wrapper picks up the current prefs and custom
     * themes.
     */
    private fun showSnapshot(html: String) {
        pageLoaded = false
        rawSnapshot = html
        val page = wrapSnapshot(articleTitle, html, prefs.snapshot(), prefs.customThemes())
        // Loading under PAGE_BASE makes the page's relative URLs resolve to PAGE_HOST, where
        // shouldInterceptRequest answers them. The null history URL leaves no separate entry to go
        // back to.
        binding.readerWebview.loadDataWithBaseURL(PAGE_BASE, page, "text/html", "utf-8", null)
    }

    /** Says why there is no page, in place of "Loading". */
    private fun showMessage(text: String) {
        // Only the label changes. The loading panel stays on screen, because hideLoading is not
        // called here.
        binding.readerLoadingLabel.text = text
    }

    fun hideLoading() {
        // GONE, not INVISIBLE, so the hidden panel takes no space in the layout.
        binding.readerLoading.visibility = View.GONE
    }

    /** Pages side by side: the reading position counts along x (the page script's "sideways"). */
    private val sideways get() = prefs.readMode == "page" && prefs.pageDir == "horizontal"

    /**
     * The bar shows the share of the scroll range passed, from 0 to 100. For example, with
     * contentHeight 2000 CSS px, density 2.5 and a view 2000 px high, the range is 5000 − 2000 =
     * 3000. A scrollY of 1500 then gives 50.
     */
    private fun showReadingProgress() {
        val wv = binding.readerWebview
        // contentHeight is in CSS pixels, so it is scaled by density to match the view's height
        // and scrollY in physical pixels. When sideways, the range is the content's width minus
        // the view's width instead.
        val range = if (sideways) wv.contentWidthPx - wv.width.toFloat() else wv.contentHeight * resources.displayMetrics.density - wv.height
        val at = if (sideways) wv.scrollX else wv.scrollY
        // A range of 0 or below, as with content shorter than the view, shows 0 and avoids
        // dividing by zero. coerceIn keeps an overscroll from passing 100.
        binding.readerProgress.progress = if (range > 0) (100 * at / range).roundToInt().coerceIn(0, 100) else 0
    }

    // ---- reading position ----

    /**
     * Asks the page where the reader is and sends it; [ProgressPatcher] keeps it on the device and
     * queues it when offline. In the app's scope: the reader may be closing.
     */
    private fun saveProgress() {
        // The view and the id are captured before launching, so the coroutine does not need the
        // activity after onPause. It runs in the app's scope on Main, because evaluateJavascript
        // must be called on the UI thread.
        val wv = binding.readerWebview
        val id = articleId
        PocketApp.get().appScope.launch(Dispatchers.Main) {
            // The suspension resumes with the script's result as JSON text. A page without
            // pocketProgress gives the text "null".
            val raw = suspendCancellableCoroutine { cont ->
                wv.evaluateJavascript("window.pocketProgress ? pocketProgress() : null", ContinuationValueCallback(cont))
            }
            // For example, {"p":0.42,"anchor":"intro"} gives p = 0.42 and anchor = "intro". Text
            // that does not parse, or parses to something other than an object, ends the save
            // without sending anything.
            val pos = runCatching { Json.parseToJsonElement(raw ?: "null") as? JsonObject }.getOrNull() ?: return@launch
            val p = pos["p"]?.jsonPrimitive?.doubleOrNull ?: return@launch
            val anchor = pos["anchor"]?.jsonPrimitive?.contentOrNull.orEmpty()
            // The time is Instant.now() as an ISO-8601 UTC string, taken when the position is
            // read. The push runs on IO.
            withContext(Dispatchers.IO) { ProgressPatcher(id, p, anchor, Instant.now().toString()).push() }
        }
    }

    /** Scrolls to the saved position once both it and the page are there. */
    fun applyHtmlProgressIfLoaded() {
        // Both values are read first, then cleared before the script runs, so a second call (from
        // onPageFinished and from the code that delivers the position) cannot scroll twice.
        val p = htmlRestoreProgress
        val anchor = htmlRestoreAnchor
        // Nothing happens until the page is loaded and at least one of the two values is set. The
        // values stay stored until both conditions are met.
        if (!pageLoaded || (p == null && anchor == null)) return
        htmlRestoreProgress = null
        htmlRestoreAnchor = null
        // A null p is written as the JavaScript literal null, so the page scrolls to the heading.
        // For example, p = 0.5 with no anchor gives pocketTargetY(0.5, ""), and the empty string
        // counts as no heading. jsString turns a"b into the literal "a\"b", so an id can never end
        // the script's string early.
        scrollToTarget("pocketTargetY($p, ${jsString(anchor.orEmpty())})")
    }

    /** Runs [js], which answers a CSS y on the page (an x for pages side by side), and scrolls there. */
    private fun scrollToTarget(js: String) {
        // The callback receives the result as JSON text, for example "1536". Anything that is not
        // a number, such as "null" when the script is missing, does not scroll. The value is x
        // when pages are side by side, and y otherwise.
        binding.readerWebview.evaluateJavascript(js) { v ->
            v?.toDoubleOrNull()?.let { if (sideways) scrollToCss(it, 0.0) else scrollToCss(0.0, it) }
        }
    }

    /** Scrolls to CSS pixels ([x], [y]) and holds the page there for a few frames against late layout. */
    fun scrollToCss(x: Double, y: Double) {
        // Converts CSS pixels to the view's physical pixels. For example, y = 400.2 at density
        // 2.625 gives 1050.525, which rounds to 1051.
        val wv = binding.readerWebview
        val density = resources.displayMetrics.density
        val tx = (x * density).roundToInt()
        val ty = (y * density).roundToInt()
        wv.scrollTo(tx, ty)
        // The runnable re-applies the same target on later animation frames. The fresh IntRef is
        // its own counter, so each call holds the page on its own.
        wv.postOnAnimation(ScrollToCssRunnable(wv, tx, ty, Ref.IntRef()))
    }

    // ---- article record ----

    /** Shows the open-original button unless the article is known to have no web page. */
    fun updateOriginalButton() {
        val url = articleUrl
        binding.readerOriginal.visibility = if (url == null || url.startsWith("http")) View.VISIBLE else View.GONE
    }

    /** Offers the contents in the menu when the article has some. */
    fun pushHasToc() {
        // findItem returns null if the item is absent, and the safe call skips that case.
        moreMenu.menu.findItem(MENU_CONTENTS)?.isVisible = articleToc.isNotEmpty()
    }

    /** Called once the article record is loaded: the translation overlay starts here, when there is one. */
    fun bootTranslations() = bootTranslationOverlay()

    // ---- original page ----

    private fun onOriginalClick() {
        // Without a URL, OriginalPageOpener resolves the page for this article in lifecycleScope.
        // With one, the page opens at once.
        if (articleUrl == null) lifecycleScope.launch { OriginalPageOpener(articleId, this@ReaderActivity).open() }
        else openOriginalPage()
    }

    /** The article's page in the in-app browser; when the reader came from that browser, back to it. */
    fun openOriginalPage() {
        // A reader opened from the in-app browser (the extra set by ReaderSwitch) just finishes,
        // which returns to that browser and does not open a second one.
        if (intent.getBooleanExtra(ReaderSwitch.EXTRA_FROM_BROWSER, false)) return finish()
        // AppBrowser.open is called only when articleUrl is set; with a null URL the method does
        // nothing.
        AppBrowser.open(this, articleUrl ?: return, fromReader = true)
    }

    // ---- menu ----

    private fun buildMoreMenu(): PopupMenu {
        // Item ids come from the companion constants, and the order argument sets their position.
        val popup = PopupMenu(this, binding.readerMore)
        val menu = popup.menu
        // Added hidden: pushHasToc makes it visible once a table of contents has arrived.
        menu.add(0, MENU_CONTENTS, 0, "Contents").isVisible = false
        menu.add(0, MENU_NOTES, 1, "Notes")
        // The kind from the intent decides the items: a PDF or EPUB can save its file, and every
        // other kind can be rescraped or enriched instead.
        if (articleKind == "pdf" || articleKind == "epub") {
            menu.add(0, MENU_SAVE_ORIGINAL, 2, "Save original")
        } else {
            menu.add(0, MENU_RESCRAPE, 2, "Rescrape full article")
            menu.add(0, MENU_ENRICH, 3, "Enrich")
        }
        addHighlightItems(menu)
        // Ids 1–5 go to this activity's own handlers. Any other id goes to onHighlightItem. The
        // listener always returns true, so every click counts as handled.
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                MENU_CONTENTS -> showContents()
                MENU_NOTES -> editNotes()
                MENU_RESCRAPE -> rescrape()
                MENU_ENRICH -> enrich()
                MENU_SAVE_ORIGINAL -> saveOriginal()
                else -> onHighlightItem(item.itemId)
            }
            true
        }
        return popup
    }

    /**
     * Each entry becomes a button indented by 22 + 16 × depth px, so depth 2 gives 54 px. Clicking
     * it sends the entry's list index as a string through the AndroidSheet bridge.
     */
    private fun showContents() {
        val rows = articleToc.mapIndexed { i, e ->
            val page = e.page?.let { "<span class=\"toc-page\">$it</span>" }.orEmpty()
            "<button class=\"row\" style=\"padding-left:${22 + 16 * e.depth}px\" " +
                "onclick=\"AndroidSheet.act('toc','$i')\">$page${WebSheets.escHtml(e.title)}</button>"
        }.joinToString("")
        // The close button sends the kind 'close', which the drawer callback below does not act
        // on.
        val head = "<div class=\"drawer-head drawer-bar\"><h3>Contents</h3>" +
            "<button class=\"x\" onclick=\"AndroidSheet.act('close','')\">Close</button></div>"
        // The id comes back as text. An id that does not parse becomes −1, and getOrNull then
        // returns null, so a malformed act or one past the end of the list does nothing.
        WebSheets.showDrawer(this, prefs, WebSheets.chromeHtml(prefs, head + rows)) { kind, id, dialog, _ ->
            val entry = articleToc.getOrNull(id.toIntOrNull() ?: -1)
            if (kind == "toc" && entry != null) {
                dialog.dismiss()
                // The drawer is dismissed before navigating.
                goTo(entry)
            }
        }
    }

    /**
     * A PDF entry with a page number goes to that page through the PDF view's pocketGoToPage.
     * Otherwise the entry's anchor id is passed to pocketTargetY with a null share, so the heading
     * decides the scroll. An entry with neither a page nor an anchor does nothing.
     */
    private fun goTo(entry: TocEntry) {
        val page = entry.page
        if (articleKind == "pdf" && page != null) binding.readerWebview.evaluateJavascript("pocketGoToPage($page)", null)
        else entry.anchor?.let { scrollToTarget("pocketTargetY(null, ${jsString(it)})") }
    }

    /**
     * The dialog starts from the local articleNotes. Saving updates that copy at once and sends
     * the text in the app's scope, so the request can finish after the reader closes. Cancel
     * changes nothing.
     */
    private fun editNotes() {
        val input = EditText(this).apply {
            setText(articleNotes)
            minLines = 4
            gravity = Gravity.TOP
        }
        AlertDialog.Builder(this)
            .setTitle("Notes")
            .setView(input)
            .setPositiveButton("Save") { _, _ ->
                val text = input.text.toString()
                articleNotes = text
                PocketApp.get().appScope.launch { patchArticleNotes(articleId, text) }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Runs in lifecycleScope. When the server reports an improvement, the fresh snapshot is shown
     * before the toast. A missing word count shows as 0, for example "Fuller version: 800 → 2400
     * words".
     */
    private fun rescrape() = lifecycleScope.launch {
        rescrapeFullArticle(articleId)
            .onSuccess { r ->
                if (r.improved) {
                    reloadFresh()
                    toast("Fuller version: ${r.wordCount ?: 0} → ${r.newWordCount ?: 0} words")
                } else {
                    toast("No fuller version found")
                }
            }
            .onFailure { toast("Couldn't rescrape: ${it.message}") }
    }

    /**
     * The fetch yields a response body, and mapCatching turns a decode error into the same failure
     * path as a network error. The body is closed by use after it has been read.
     */
    private fun enrich() = lifecycleScope.launch {
        ArticleEnrichFetch(articleId).fetch()
            .mapCatching { body -> body.use { replyJson.decodeFromString(SingleArticleResponse.serializer(), it.string()) } }
            .onSuccess { reply ->
                reply.article.title?.let { articleTitle = it; binding.readerTitle.text = it }
                reloadFresh()
                // The snapshot is reloaded first and then the article record, so the contents and
                // notes can change along with the page.
                ReaderArticleLoader(articleId, this@ReaderActivity).load()
            }
            .onFailure { toast("Couldn't enrich: ${it.message}") }
    }

    /** Fetches the server's snapshot past the copy on the device, keeps it and shows it. */
    private suspend fun reloadFresh() {
        // Fetches past the cached copy on the IO dispatcher, stores the result, and shows it on
        // the calling dispatcher.
        val app = PocketApp.get()
        val html = withContext(Dispatchers.IO) {
            fetchSnapshot(snapshotUrl, app).getOrNull()?.also { storeSnapshot(app, articleId, it) }
        }
        // A failed fetch and a reply with no copy both become null here, and both show the same
        // toast.
        if (html != null) showSnapshot(html) else toast("Couldn't load the new version")
    }

    /**
     * Resolves the original file and saves it on IO. The file name is the value that success
     * carries, so the toast can name it. Any exception in either step becomes the failure toast
     * through mapCatching and fold.
     */
    private fun saveOriginal() = lifecycleScope.launch {
        val app = PocketApp.get()
        val saved = withContext(Dispatchers.IO) {
            resolveOriginalFile(app, articleId).mapCatching { (name, type, file) ->
                saveOriginalToDownloads(name, type, file)
                name
            }
        }
        toast(saved.fold({ "Saved $it to Downloads" }, { "Couldn't save the original: ${it.message}" }))
    }

    /** Copies [src] into the shared Downloads, where a file manager finds it. Blocking. */
    fun writeToDownloads(name: String, type: String, src: File) {
        // From Android 10 (API 29) the file goes through the MediaStore Downloads collection,
        // which needs no storage permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.MIME_TYPE, type)
            }
            // error throws IllegalStateException with this message when the resolver returns null.
            // That can happen for the insert or for opening the stream.
            val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: error("Downloads refused the file")
            val out = contentResolver.openOutputStream(uri) ?: error("Downloads refused the file")
            // Both streams are closed by use, even when the copy throws.
            out.use { o -> src.inputStream().use { it.copyTo(o) } }
        } else {
            // Before Android 10 there is no Downloads collection; the app's own downloads folder
            // needs no permission, and the download manager lists the file.
            val dest = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name)
            // overwrite = true replaces an earlier save with the same name. Without it, copyTo
            // would throw FileAlreadyExistsException.
            src.copyTo(dest, overwrite = true)
            // The name is passed as both title and description. The file is marked as one the
            // media scanner may scan, and the system shows a completion notification.
            @Suppress("DEPRECATION")
            getSystemService(DownloadManager::class.java)
                ?.addCompletedDownload(name, name, true, type, dest.path, dest.length(), true)
        }
    }

    /** The title as a file name, with the extension of [mime]. */
    fun originalFileName(mime: String): String {
        // Only PDF and EPUB get an extension; any other type keeps the bare name.
        val ext = when (mime) {
            "application/pdf" -> ".pdf"
            "application/epub+zip" -> ".epub"
            else -> ""
        }
        // The characters \ / : * ? " < > | become underscores, and the result is trimmed. For
        // example, "Q/A: Intro" with a PDF type gives "Q_A_ Intro.pdf". A blank title becomes
        // "article", as in "article.epub".
        return articleTitle.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim().ifEmpty { "article" } + ext
    }

    // ---- PDF ----

    /** The article record, fresh from the server or else from the device. */
    suspend fun loadArticleMeta(app: PocketApp, id: String): Result<Article> =
        runCatching { fetchArticle(id) ?: error("Not on this device") }

    /**
     * The PDF from the device, or downloaded: into the offline files when articles are kept
     * (as a read snapshot is), else into the cache.
     */
    suspend fun fetchPdfFile(app: PocketApp, id: String, onFromCache: () -> Unit): Result<File> = runCatching {
        // The whole body is inside runCatching, so a failed download comes back as a failed Result
        // and is not thrown to the caller.
        val offline = app.offline
        val kept = offline.fileOf(id)
        // The callback runs only for a file already kept on the device. That kept file is returned
        // without downloading again.
        if (kept != null) onFromCache()
        // With no kept file, the target is the offline store when all articles are kept or this
        // one is pinned, and otherwise the cache as pdf-<id>.pdf. The also { download } applies
        // only to this branch, so only a new target is downloaded.
        val file = kept ?: (if (offline.autoCache || offline.isPinned(id)) offline.fileTarget(id) else File(cacheDir, "pdf-$id.pdf"))
            .also { BookFiles.download(id, it) }
        // Runs for both the kept file and the newly downloaded one.
        touchArticle(app, id)
        file
    }

    /** A cover for the library, drawn from the PDF's first page. */
    suspend fun generateLeadImage(id: String, file: File) {
        // The upload is handed the id and the local file.
        PdfCover.upload(id, file)
    }

    /**
     * The short toast used by every action in the menu.
     */
    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    /** `AndroidPocket`: what the article page and the PDF view ask of the app. */
    inner class PocketBridge {
        /** The page the PDF view opens at. */
        @JavascriptInterface
        fun pdfStartPage(): Int = pdfStartPage

        /** A word double-tapped on the page, with the text around it: the look-up sheet. */
        @JavascriptInterface
        fun lookup(word: String, context: String) = runOnUiThread { showLookup(word, context) }

        /** A selection to keep as a highlight, with the text around it to find it again. */
        @JavascriptInterface
        fun saveHighlight(text: String, prefix: String, suffix: String, color: String) =
            saveNewHighlight(text, prefix, suffix, color)

        /** The page has taken the mark away already. */
        @JavascriptInterface
        fun deleteHighlight(id: String) = removeHighlight(id)

        // JavaScript interface methods run on a WebView background thread, so anything that shows
        // UI, such as this note dialog and the look-up sheet above, is posted with runOnUiThread.
        @JavascriptInterface
        fun editHighlightNote(id: String, note: String) = runOnUiThread { askHighlightNote(id, note) }
    }

    /** `AndroidTts`: the click-to-speak script of the page speaks through it. */
    inner class TtsBridge {
        /** The page's text, as its word spans count offsets. */
        @JavascriptInterface
        fun setText(text: String) {
            // The click-to-speak script calls this once per page, after wrapping the words. Its
            // data-cs-off offsets index into this exact text, so speakFrom offsets are only valid
            // against it.
            speech.text = text
        }

        /** A word tapped at [offset] of the page's text. */
        @JavascriptInterface
        fun speakFrom(offset: Int) = runOnUiThread { speech.speakFrom(offset) }
    }

    /**
     * Constants shared by the page loading, the request interception and the menu.
     */
    companion object {
        /** Both pages load under this address, so the view's own requests can be told apart. */
        private const val PAGE_HOST = "reader.example"
        /**
         * The base every page loads under. Its host is what shouldInterceptRequest checks, and
         * relative URLs in the page resolve against it.
         */
        private const val PAGE_BASE = "https://$PAGE_HOST/"
        /**
         * The path the PDF view requests the document from. shouldInterceptRequest answers it from
         * pdfFile.
         */
        private const val PDF_PATH = "/original.pdf"

        /**
         * The menu listener dispatches on these ids. Ids 1 to 5 are handled here, and any id
         * outside them goes to onHighlightItem.
         */
        private const val MENU_CONTENTS = 1
        private const val MENU_NOTES = 2
        private const val MENU_RESCRAPE = 3
        private const val MENU_ENRICH = 4
        private const val MENU_SAVE_ORIGINAL = 5

        /** [s] as a quoted JavaScript string literal; U+2028/9 end a line in older engines. */
        fun jsString(s: String): String =
            JsonPrimitive(s).toString().replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
    }
}
