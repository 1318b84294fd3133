package app.welmevo.pocket.ui.reader

import android.annotation.SuppressLint
import android.content.Intent
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * [s] escaped for a single-quoted JavaScript string: backslash, quote, line ends and U+2028/9.
 * (The HTML escaping of the page's shell is the private `esc` of ReaderActivity.kt.)
 */
internal fun ReaderActivity.esc(s: String): String = s
    .replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
    .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")

/** The share sheet: makes the article's public link, with or without its highlights, and sends it on. */
internal fun ReaderActivity.showShareSheet() {
    val page = """
<h3>Share a public link</h3>
<label class="row"><input type="checkbox" id="hl" checked> Include my highlights</label>
<button class="row" onclick="AndroidSheet.act('link', document.getElementById('hl').checked ? '1' : '0')">Make the link</button>
<div id="out" style="display:none"><p class="row" id="url" style="user-select:all;word-break:break-all"></p>
<button class="row" onclick="AndroidSheet.act('send', document.getElementById('url').textContent)">Send the link</button></div>
<script>
function showShareUrl(u) {
  document.getElementById('url').textContent = u;
  document.getElementById('out').style.display = 'block';
}
</script>"""
    WebSheets.show(this, WebSheets.chromeHtml(prefs, page)) { kind, arg, _, wv ->
        when (kind) {
            "link" -> lifecycleScope.launch { shareArticleAndShow(this@showShareSheet, wv, articleId, arg == "1") }
            "send" -> startActivity(
                Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, arg), null),
            )
        }
    }
}

/** The export sheet: scope, preset and extra CSS, then the HTML shared as a file or printed to PDF. */
@SuppressLint("SetJavaScriptEnabled")
internal fun ReaderActivity.showExportSheet() {
    fun option(value: String, label: String, chosen: String) =
        "<option value=\"$value\"${if (value == chosen) " selected" else ""}>$label</option>"
    val field = "style=\"display:block;width:calc(100% - 44px);margin:0 22px 12px;font:inherit\""
    val page = """
<h3>Export</h3>
<select id="scope" $field>${option("article", "The article with its highlights", "article")}${option("highlights", "The highlights and notes", "")}</select>
<select id="preset" $field>${option("clean", "Clean", prefs.exportPreset)}${option("plain", "Plain", prefs.exportPreset)}</select>
<textarea id="css" rows="3" placeholder="Extra CSS" $field>${WebSheets.escHtml(prefs.exportCss)}</textarea>
<button class="row" onclick="go('html')">Share as an HTML file</button>
<button class="row" onclick="go('pdf')">Print to PDF</button>
<script>
function go(fmt) {
  function v(id) { return document.getElementById(id).value; }
  AndroidExport.run(fmt, v('scope'), v('preset'), v('css'));
}
</script>"""
    val dlg = BottomSheetDialog(this)
    val wv = WebView(this)
    wv.settings.javaScriptEnabled = true
    // Before the load: a page sees only the interfaces there when it loads.
    wv.addJavascriptInterface(ExportDialogBridge(this, dlg), "AndroidExport")
    wv.loadDataWithBaseURL("https://pocket.example/", WebSheets.chromeHtml(prefs, page), "text/html", "utf-8", null)
    dlg.setContentView(wv)
    dlg.show()
}

/** Fetches the article as HTML for [scope] and [preset] (plus [css]), then prints it to PDF or shares the file. */
fun ReaderActivity.doExport(scope: String, preset: String, css: String?, pdf: Boolean) {
    lifecycleScope.launch {
        val html = withContext(Dispatchers.IO) { fetchExportHtml(articleId, scope, preset, css.orEmpty()) }
        when {
            html == null -> Toast.makeText(this@doExport, "Couldn't export the article", Toast.LENGTH_SHORT).show()
            pdf -> printHtml(html)
            else -> shareHtml(html)
        }
    }
}

/** Writes [html] into the exports folder that the FileProvider serves (`R.xml.file_paths`) and offers it to other apps. */
private suspend fun ReaderActivity.shareHtml(html: String) {
    val file = File(File(cacheDir, "exports"), originalFileName("text/html") + ".html")
    withContext(Dispatchers.IO) {
        file.parentFile?.mkdirs()
        file.writeText(html)
    }
    val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
    val send = Intent(Intent.ACTION_SEND).setType("text/html").putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    startActivity(Intent.createChooser(send, "Export"))
}

/** Lays [html] out in a web view of its own and hands it to the system's printing, which saves PDFs. */
private fun ReaderActivity.printHtml(html: String) {
    val wv = WebView(this)
    wv.webViewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String?) {
            val name = originalFileName("application/pdf")
            getSystemService(PrintManager::class.java)?.print(name, view.createPrintDocumentAdapter(name), null)
        }
    }
    printView = wv
    wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
}
