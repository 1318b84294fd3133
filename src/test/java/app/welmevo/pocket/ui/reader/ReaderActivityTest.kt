/*
 * Robolectric tests drive ReaderActivity against the local test server from ServerRule, signing in
 * before each test. Articles are created through the app's own API client, and the reader is then
 * built from an intent carrying the article's id, title and kind. The helpers stand in for the web
 * page: they read the last HTML loaded into the shadow web view, fire onPageFinished by hand, and
 * answer the callback of the last evaluated script. This lets a test step through the reader's
 * script exchanges in order. Stopping the server puts the app offline, and later steps check the
 * copy on the device and the outbox.
 */
package app.welmevo.pocket.ui.reader

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import app.welmevo.pocket.R
import app.welmevo.pocket.ServerRule
import app.welmevo.pocket.data.api.ApiClient
import app.welmevo.pocket.data.api.Article
import app.welmevo.pocket.data.api.PatchArticleRequest
import app.welmevo.pocket.data.api.SaveArticleRequest
import app.welmevo.pocket.ui.library.LibraryActivity
import app.welmevo.pocket.waitFor
import java.io.ByteArrayOutputStream
import java.net.URI
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import pocketserver.Urls

@RunWith(RobolectricTestRunner::class)
class ReaderActivityTest {
    /**
     * Supplies the app, the server and the server's store used throughout; signIn must run before
     * any API call.
     */
    @get:Rule val rule = ServerRule()

    private val page = "<html><head><title>Lighthouses</title></head><body><article>" +
        "<h1>Lighthouses</h1><p>Keepers lived on the rocks for months.</p>" +
        "<h2>Lamps</h2><p>Oil lamps gave way to electric ones.</p>" +
        "<h2>Keepers</h2><p>The last keeper left in 1998.</p></article></body></html>"

    @Before fun signIn() = rule.signIn()

    /**
     * runBlocking bridges the suspending API call; a null html sends no page body, which leaves
     * the article without a copy, as the enrich test relies on.
     */
    private fun save(url: String, html: String?): Article =
        runBlocking { rule.app.api.pocket.save(SaveArticleRequest(url, html)).article }

    /**
     * Sends the bytes as a multipart part named "file" with the PDF media type; the server then
     * reports the article's kind as "pdf".
     */
    private fun upload(name: String, bytes: ByteArray): Article = runBlocking {
        rule.app.api.pocket.upload(
            MultipartBody.Part.createFormData("file", name, bytes.toRequestBody("application/pdf".toMediaType())),
        ).article
    }

    /** The intent of the library's article click. */
    private fun open(a: Article, intent: Intent = readerIntent(a)): ActivityController<ReaderActivity> =
        Robolectric.buildActivity(ReaderActivity::class.java, intent).setup()

    /**
     * A null title becomes an empty string and a missing kind becomes "article", so none of the
     * three extras is ever null.
     */
    private fun readerIntent(a: Article) = Intent(rule.app, ReaderActivity::class.java)
        .putExtra("article_id", a.id).putExtra("title", a.title.orEmpty()).putExtra("kind", a.kind ?: "article")

    private fun web(r: ReaderActivity): ShadowWebView = shadowOf(r.binding.readerWebview)

    /**
     * Empty until the reader has loaded any HTML, so a wait on isNotEmpty means the first render
     * has happened.
     */
    private fun shown(r: ReaderActivity): String = web(r).lastLoadDataWithBaseURL?.data.orEmpty()

    /** Plays the web view: the page has finished loading. */
    private fun loaded(r: ReaderActivity) {
        // Robolectric's web view never loads pages itself, so the reader's own client is told
        // directly that loading finished, which is what starts its post-load scripts.
        web(r).webViewClient.onPageFinished(r.binding.readerWebview, "https://reader.example/")
    }

    /** Plays the page: answers the last script the reader ran with [value]. */
    private fun answer(r: ReaderActivity, value: String) {
        // Only the callback of the most recent evaluateJavascript is reached, so callers first
        // wait for the expected script to be the last one; the waitFor after it lets the reader
        // act on the value before the caller asserts.
        web(r).lastEvaluatedJavascriptCallback.onReceiveValue(value)
        waitFor { true }
    }

    /** Leaves the reader, which then asks the page where the reader is. */
    private fun leave(c: ActivityController<ReaderActivity>) {
        // Once the record is in: the translation overlay's start is then no longer the last script.
        waitFor { c.get().articleUrl != null }
        // Pausing is what makes the reader ask the page for its progress; waiting for that exact
        // script ensures the next answer goes to it and not to an earlier one.
        c.pause()
        waitFor { web(c.get()).lastEvaluatedJavascript == "window.pocketProgress ? pocketProgress() : null" }
    }

    private fun menu(r: ReaderActivity, title: String) {
        // Finds the item by its visible title and calls the popup's listener directly; first
        // throws if no item has that title.
        r.binding.readerMore.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == title }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        waitFor { true }
    }

    /**
     * After this, network calls from the app fail, so the reader must fall back to what is stored
     * on the device.
     */
    private fun offline() = rule.server.stop()

    /**
     * Depth-first search that checks v itself before its children and returns the first match in
     * child order, or null.
     */
    private fun <T : View> find(v: View, type: Class<T>): T? = when {
        type.isInstance(v) -> type.cast(v)
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), type) }
        else -> null
    }

    // Tall enough for the library list under the home widgets.
    @Config(qualifiers = "h1600dp")
    @Test fun opensTheArticleWrappedWithItsTitle() {
        save("https://example.com/lighthouses", page)
        // Tapped in the library, as a user opens it.
        val library = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
        val rows = library.binding.libraryRecycler
        waitFor { rows.findViewById<View?>(R.id.article_title) != null }
        (rows.findViewById<View>(R.id.article_title).parent as View).performClick()
        // Builds the reader from the intent the library actually started, so the test covers the
        // extras the click puts in.
        val r = Robolectric.buildActivity(ReaderActivity::class.java, shadowOf(library).nextStartedActivity).setup().get()
        assertNotNull(web(r).getJavascriptInterface("AndroidPocket"))
        assertNotNull(web(r).getJavascriptInterface("AndroidTts"))
        waitFor { "Keepers lived on the rocks" in shown(r) }
        // The page's own leading <h1> of the title is dropped: the headline's next sibling is the first paragraph.
        assertTrue(Regex("<h1 class=\"article-headline\">Lighthouses</h1>\\s*<p>Keepers lived").containsMatchIn(shown(r)))
        assertTrue("<h1>" !in shown(r))
        assertEquals("Lighthouses", r.binding.readerTitle.text.toString())
        loaded(r)
        assertEquals(View.GONE, r.binding.readerLoading.visibility)
    }

    @Test fun opensFromTheOfflineCopyAndTakesANewerOne() {
        val a = save("https://example.com/lighthouses", page)
        open(a)
        waitFor { rule.app.offline.getSnapshot(a.id) != null }
        rule.server.store.putSnapshot(a.snapshotKey!!, "<p>Second edition</p>")
        // The second open still renders the stored first copy, and only afterwards is the device
        // copy replaced with the server's newer snapshot.
        val second = open(a).get()
        waitFor { "Keepers lived" in shown(second) }
        waitFor { rule.app.offline.getSnapshot(a.id) == "<p>Second edition</p>" }

        offline()
        val third = open(a).get()
        // With the server stopped, the third open renders the snapshot stored by the second.
        waitFor { "Second edition" in shown(third) }
    }

    @Test fun keepsTheReadingPositionAndRestoresIt() {
        val a = save("https://example.com/lighthouses", page)
        val first = open(a)
        waitFor { shown(first.get()).isNotEmpty() }
        loaded(first.get())
        leave(first)
        // Answers the progress question with half way through and an anchor; the reader sends both
        // to the server.
        answer(first.get(), """{"p":0.5,"anchor":"keepers"}""")
        waitFor { rule.server.store.article("reader", a.id)?.readingProgress == 0.5 }
        assertEquals("keepers", rule.server.store.article("reader", a.id)?.readingAnchor)

        val again = open(a).get()
        waitFor { shown(again).isNotEmpty() }
        loaded(again)
        // On reopening, the stored progress and anchor are passed to the page, which answers a
        // position in CSS pixels.
        waitFor { web(again).lastEvaluatedJavascript == "pocketTargetY(0.5, \"keepers\")" }
        answer(again, "400")
        // The scroll is the answer times the display density, for example 400 at density 2.0 gives
        // 800.
        assertEquals((400 * again.resources.displayMetrics.density).toInt(), again.binding.readerWebview.scrollY)

        offline()
        val queued = open(a)
        waitFor { shown(queued.get()).isNotEmpty() }
        loaded(queued.get())
        // The copy on the device restores the position first; then the reader leaves.
        waitFor { web(queued.get()).lastEvaluatedJavascript?.startsWith("pocketTargetY") == true }
        leave(queued)
        answer(queued.get(), """{"p":0.75,"anchor":""}""")
        // Offline, the progress write goes into the outbox as a single entry, and the article's
        // device copy already carries 0.75.
        waitFor { rule.app.offline.outboxSize() == 1 }
        assertEquals(0.75, rule.app.offline.getArticle(a.id)?.article?.readingProgress)
    }

    @Test fun pagedReadingTellsThePageAndRestoresThePositionAlongThePages() {
        val a = save("https://example.com/lighthouses", page)
        runBlocking { rule.app.api.pocket.patchArticle(a.id, PatchArticleRequest(readingProgress = 0.5)) }
        ReaderPrefs(rule.app).readMode = "page"
        val r = open(a).get()
        waitFor { shown(r).isNotEmpty() }
        // The mode on the page, and the page's rules for it.
        assertTrue("data-readmode=\"page\" data-pagedir=\"horizontal\"" in shown(r))
        assertTrue(":root[data-readmode=\"page\"][data-pagedir=\"horizontal\"] {" in shown(r))
        loaded(r)
        // Progress 0.5 with no anchor gives an empty anchor string in the script.
        waitFor { web(r).lastEvaluatedJavascript == "pocketTargetY(0.5, \"\")" }
        // Pages side by side: the page answers an x, and the reader scrolls sideways.
        answer(r, "1200")
        // In horizontal paged mode the answer moves scrollX, and scrollY stays at 0.
        assertEquals((1200 * r.resources.displayMetrics.density).toInt(), r.binding.readerWebview.scrollX)
        assertEquals(0, r.binding.readerWebview.scrollY)
    }

    private fun serverAt(url: String) = rule.app.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE)
        .edit().putString(ApiClient.KEY_SERVER_URL, url).commit()

    @Test fun aPositionQueuedOfflineDoesNotUndoANewerOne() {
        val a = save("https://example.com/lighthouses", page)
        // Nothing listens on port 1 of the loopback address, so the push fails and the position is
        // queued with its earlier timestamp.
        serverAt("http://127.0.0.1:1/")
        runBlocking { ProgressPatcher(a.id, 0.2, "lamps", "2026-01-01T10:00:00Z").push() }
        serverAt(rule.server.baseUrl)
        val api = rule.app.api
        // A later position, stamped an hour after the queued one, reaches the server directly.
        runBlocking { api.pocket.patchArticle(a.id, PatchArticleRequest(readingProgress = 0.8, progressAt = "2026-01-01T11:00:00Z")) }
        // Flushing sends the older queued write; the server keeps 0.8 because its progressAt is
        // newer, and the entry still leaves the outbox.
        rule.app.offline.flushOutbox(api.okhttp, api.baseUrl)
        assertEquals(0, rule.app.offline.outboxSize())
        assertEquals(0.8, rule.server.store.article("reader", a.id)?.readingProgress)
    }

    @Test fun opensTheOriginalPageOrGoesBackToTheBrowser() {
        val a = save("https://example.com/lighthouses", page)
        val r = open(a).get()
        waitFor { r.articleUrl != null }
        r.binding.readerOriginal.performClick()
        val browser = shadowOf(r).nextStartedActivity
        assertEquals("app.welmevo.pocket.ui.browser.BrowserActivity", browser.component?.className)
        assertEquals("https://example.com/lighthouses", browser.getStringExtra("url"))
        // The extra tells the browser that it was opened from the reader.
        assertTrue(browser.getBooleanExtra(ReaderSwitch.EXTRA_FROM_READER, false))

        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        ReaderSwitch.openReader(from, a.id, a.title)
        // An intent built by ReaderSwitch marks the reader as opened from the browser, so the
        // Original button finishes the reader instead of starting a new browser.
        val fromBrowser = open(a, shadowOf(from).nextStartedActivity).get()
        waitFor { fromBrowser.articleUrl != null }
        fromBrowser.binding.readerOriginal.performClick()
        assertTrue(fromBrowser.isFinishing)
    }

    @Test fun contentsListTheHeadingsAndScrollToOne() {
        val a = save("https://example.com/lighthouses", page)
        val r = open(a).get()
        waitFor { r.articleToc.isNotEmpty() }
        // The h1 is not listed; only the h2 headings are, in page order.
        assertEquals(listOf("Lamps", "Keepers"), r.articleToc.map { it.title })
        menu(r, "Contents")
        val drawer = ShadowDialog.getLatestDialog()
        val list = find(drawer.window!!.decorView, WebView::class.java)!!
        assertTrue(shadowOf(list).lastLoadDataWithBaseURL.data.let { "Lamps" in it && "Keepers" in it })
        val sheet = shadowOf(list).getJavascriptInterface("AndroidSheet")
        // Calls the sheet's bridge the way its page would, picking index "1", the second heading.
        sheet.javaClass.getMethod("act", String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(sheet, "toc", "1")
        waitFor { !drawer.isShowing }
        // A heading jump passes a null progress and the heading's anchor.
        assertEquals("pocketTargetY(null, \"keepers\")", web(r).lastEvaluatedJavascript)
        answer(r, "900")
        assertEquals((900 * r.resources.displayMetrics.density).toInt(), r.binding.readerWebview.scrollY)
    }

    private fun writeNotes(r: ReaderActivity, text: String) {
        menu(r, "Notes")
        // The notes dialog is expected to hold a single EditText; the first one found is filled in
        // and confirmed.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        find(dialog.window!!.decorView, EditText::class.java)!!.setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test fun notesAreSavedAndQueuedOffline() {
        val a = save("https://example.com/lighthouses", page)
        runBlocking { rule.app.api.pocket.patchArticle(a.id, PatchArticleRequest(notes = "Visit Fastnet")) }
        val r = open(a).get()
        waitFor { r.articleNotes == "Visit Fastnet" }
        writeNotes(r, "Visit Fastnet and Eddystone")
        waitFor { rule.server.store.article("reader", a.id)?.notes == "Visit Fastnet and Eddystone" }

        offline()
        writeNotes(r, "Eddystone only")
        // Offline, the edit is not lost but queued as exactly one outbox entry.
        waitFor { rule.app.offline.outboxSize() == 1 }
    }

    @Test fun rescrapeAndEnrichReloadAFullerVersion() {
        val teaser = save("https://example.com/tides", "<article><p>Tides turn twice a day.</p></article>")
        // The fuller page is stored on the test server under the normalised URL, so the rescrape
        // gets it instead of the teaser.
        rule.server.store.putPage(Urls.normalise(URI("https://example.com/tides")), page.replace("Lighthouses", "Tides"))
        val r = open(teaser).get()
        waitFor { "Tides turn twice" in shown(r) }
        menu(r, "Rescrape full article")
        waitFor { "The last keeper left" in shown(r) }

        val bare = save("https://example.com/lamps", null)
        rule.server.store.putPage(Urls.normalise(URI("https://example.com/lamps")), page.replace("Lighthouses", "Lamps of the coast"))
        val b = open(bare).get()
        // An article saved without HTML shows a label starting with "No copy" instead of a page.
        waitFor { b.binding.readerLoadingLabel.text.startsWith("No copy") }
        menu(b, "Enrich")
        waitFor { "Oil lamps gave way" in shown(b) }
        // Enriching also takes the new page's title, both in the headline and in the top bar.
        assertTrue("<h1 class=\"article-headline\">Lamps of the coast</h1>" in shown(b))
        assertEquals("Lamps of the coast", b.binding.readerTitle.text.toString())
    }

    /** A one-page PDF, with the binary comment line real files have. */
    private val pdf = "%PDF-1.4\n%".toByteArray() + byteArrayOf(0xE2.toByte(), 0xE3.toByte(), 0xCF.toByte(), 0xD3.toByte(), 10) +
        ("1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n" +
            "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n").toByteArray()

    /**
     * Builds a minimal GET for a path on the reader's base host and asks the reader's client to
     * intercept it; null means the client did not serve it.
     */
    private fun served(r: ReaderActivity, path: String): ByteArray? {
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://reader.example$path")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        return web(r).webViewClient.shouldInterceptRequest(r.binding.readerWebview, request)?.data?.readBytes()
    }

    @Test fun savesThePdfOriginalToDownloads() {
        val a = upload("Harbour charts.pdf", pdf)
        val r = open(a).get()
        waitFor { r.pdfFile != null }
        val resolver = shadowOf(r.contentResolver)
        resolver.setNextDatabaseIdForInserts(0) // the next insert gets id 1
        val written = ByteArrayOutputStream()
        // Writes to the id the insert receives land in written, so the saved bytes can be
        // compared.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), written)
        menu(r, "Save original")
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Saved Harbour charts.pdf to Downloads", ShadowToast.getTextOfLatestToast())
        // The file keeps the uploaded name as its display name in Downloads.
        assertEquals("Harbour charts.pdf", resolver.insertStatements.last().contentValues.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        assertArrayEquals(pdf, written.toByteArray())
    }

    @Test fun pdfOpensInTheViewerAtItsPageFromTheDownloadOrTheOfflineCopy() {
        val a = upload("Harbour charts.pdf", pdf)
        assertEquals("pdf", a.kind)
        // For a PDF the reading anchor holds the page, which the bridge turns into start page 3.
        runBlocking { rule.app.api.pocket.patchArticle(a.id, PatchArticleRequest(readingAnchor = "3")) }
        val r = open(a).get()
        waitFor { "pdfjs/pdf.min.js" in shown(r) }
        val bridge = web(r).getJavascriptInterface("AndroidPocket") as ReaderActivity.PocketBridge
        assertEquals(3, bridge.pdfStartPage())
        // Speech is hidden for PDFs.
        assertEquals(View.GONE, r.binding.readerTtsButton.visibility)
        // The original and the bundled viewer script are both served through request interception.
        assertArrayEquals(pdf, served(r, "/original.pdf"))
        assertNotNull(served(r, "/pdfjs/pdf.worker.min.js"))
        assertNotNull(rule.app.offline.fileOf(a.id))

        offline()
        val again = open(a).get()
        waitFor { "pdfjs/pdf.min.js" in shown(again) }
        // With the server stopped, the original comes from the file kept on the device.
        assertArrayEquals(pdf, served(again, "/original.pdf"))
    }
}
