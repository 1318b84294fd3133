/*
 * Drives the reader's highlight features end to end under Robolectric, against the server that
 * ServerRule runs. Each test saves one two-section article in setUp, seeds highlights through the
 * API, and opens ReaderActivity. It then plays taps by calling the page's JavaScript bridges and
 * the sheets' interfaces directly. Results are checked in three places: the script the activity
 * last evaluated on the page, the highlights the server lists, and the device's offline copy.
 * Offline cases point the stored server URL away and back and then flush the outbox, so the order
 * unreachable, act, reachable matters.
 */
package app.welmevo.pocket.ui.reader

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import app.welmevo.pocket.ServerRule
import app.welmevo.pocket.data.api.ApiClient
import app.welmevo.pocket.data.api.Article
import app.welmevo.pocket.data.api.CreateHighlightRequest
import app.welmevo.pocket.data.api.Highlight
import app.welmevo.pocket.data.api.SaveArticleRequest
import app.welmevo.pocket.waitFor
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class HighlightsTest {
    /**
     * Gives each test the server and app; setUp signs in through it before it saves anything.
     */
    @get:Rule val rule = ServerRule()

    /**
     * Two sections whose texts the tests pick from. "Keepers lived" comes before "Oil lamps" on
     * the page, which lets the drawer's default order be told apart from creation order.
     */
    private val page = "<html><body><article><h1>Lighthouses</h1><p>Keepers lived on the rocks for months.</p>" +
        "<h2>Lamps</h2><p>Oil lamps gave way to electric ones.</p></article></body></html>"

    /**
     * Saved afresh for each test in setUp; every helper below works on its id.
     */
    private lateinit var a: Article

    @Before fun setUp() {
        rule.signIn()
        a = runBlocking { rule.app.api.pocket.save(SaveArticleRequest("https://example.com/lighthouses", page)).article }
    }

    /**
     * A getter, not a stored value, so each use reads rule.app.api as it is at that moment.
     */
    private val api get() = rule.app.api.pocket

    /**
     * Seeds a text highlight through the API without the reader and returns the server's record,
     * id included.
     */
    private fun highlight(text: String, color: String = "yellow", note: String? = null): Highlight =
        runBlocking { api.createHighlight(a.id, CreateHighlightRequest(text, color = color, note = note)).highlight }

    /**
     * Sends the bytes as a multipart "image" part named a.jpg, which makes an image highlight; the
     * drawer test later looks for these bytes inlined as a data URL.
     */
    private fun imageHighlight(bytes: ByteArray): Highlight = runBlocking {
        api.uploadHighlightImage(a.id, MultipartBody.Part.createFormData("image", "a.jpg", bytes.toRequestBody("image/jpeg".toMediaType())))
            .highlight
    }

    /**
     * A blocking list of the article's highlights on the server. It is often polled inside
     * waitFor, so it runs again until the condition holds.
     */
    private fun onServer(): List<Highlight> = runBlocking { api.listHighlights(a.id).highlights }

    /**
     * Fetches an image highlight's stored bytes with the app's own OkHttp client; the capture test
     * compares them before and after a replace.
     */
    private fun image(id: String): ByteArray =
        rule.app.api.okhttp.newCall(Request.Builder().url(rule.app.api.baseUrl + "api/highlights/$id/image").build())
            .execute().use { it.body!!.bytes() }

    /** Opens the reader and plays the page's load. */
    private fun open(): ReaderActivity {
        // The same extras the reader reads to pick the article and its kind.
        val intent = Intent(rule.app, ReaderActivity::class.java).putExtra("article_id", a.id).putExtra("kind", "article")
        // setup() takes the activity through create, start and resume, so its loads begin here.
        val r = Robolectric.buildActivity(ReaderActivity::class.java, intent).setup().get()
        // The article's record loads too, and boots the translation overlay on the page.
        waitFor { web(r).lastLoadDataWithBaseURL != null && r.articleUrl != null }
        // Read before the finish callback is played. If the list call fails, runCatching gives an
        // empty list, and the restore wait below is skipped.
        val kept = runCatching { onServer() }.getOrDefault(emptyList())
        // ShadowWebView loads no real page, so the finish callback is played by hand; the restore
        // of highlights follows it.
        web(r).webViewClient.onPageFinished(r.binding.readerWebview, "https://reader.example/")
        // Kept highlights are marked again once the page has loaded.
        if (kept.any { it.kind == "text" }) ranOnPage(r, "pocketHlRestore")
        return r
    }

    private fun web(r: ReaderActivity): ShadowWebView = shadowOf(r.binding.readerWebview)

    /**
     * The object the reader registered as "AndroidPocket", cast so tests can call its methods as
     * the page's script would.
     */
    private fun bridge(r: ReaderActivity) = web(r).getJavascriptInterface("AndroidPocket") as ReaderActivity.PocketBridge

    /**
     * Waits until the page's last evaluated script starts with start, then returns it. Only the
     * last script is kept, so a later evaluation can hide an earlier one.
     */
    private fun ranOnPage(r: ReaderActivity, start: String): String {
        waitFor { web(r).lastEvaluatedJavascript?.startsWith(start) == true }
        return web(r).lastEvaluatedJavascript
    }

    /**
     * commit() writes synchronously, so the new URL is stored before the next step runs.
     */
    private fun serverAt(url: String) = rule.app.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE)
        .edit().putString(ApiClient.KEY_SERVER_URL, url).commit()

    /**
     * Points the app at a loopback address where requests fail; writes made meanwhile wait in the
     * outbox.
     */
    private fun unreachable() = serverAt("http://127.0.0.1:1/")

    /** The server is back; the queued writes go out. */
    private fun reachable(flush: Boolean) {
        serverAt(rule.server.baseUrl)
        // With flush false the queued writes stay in the outbox, which the reopen test needs so
        // that the reader must merge them itself.
        if (flush) rule.app.offline.flushOutbox(rule.app.api.okhttp, rule.app.api.baseUrl)
    }

    private fun menu(r: ReaderActivity, title: String) {
        // Opens the overflow menu; the popup it shows is taken as Robolectric's latest.
        r.binding.readerMore.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // first throws if no item has exactly this title, which fails the test at once.
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == title }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        waitFor { true }
    }

    /**
     * Depth-first search that returns the first view of the type, with v itself checked first.
     */
    private fun <T : View> find(v: View, type: Class<T>): T? = when {
        type.isInstance(v) -> type.cast(v)
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), type) }
        else -> null
    }

    /** The web view of the newest sheet or drawer. */
    private fun sheet(): WebView {
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The !! calls fail the test if the dialog has no window or no WebView.
        return find(ShadowDialog.getLatestDialog().window!!.decorView, WebView::class.java)!!
    }

    private fun drawer(r: ReaderActivity): WebView {
        menu(r, "Highlights")
        return sheet()
    }

    /**
     * The HTML the web view was last loaded with; changes made later by script don't show here.
     */
    private fun shown(wv: WebView): String = shadowOf(wv).lastLoadDataWithBaseURL.data

    /** Plays a tap on the sheet page: `AndroidSheet.act(kind, arg)`. */
    private fun act(wv: WebView, kind: String, arg: String) {
        val sheet = shadowOf(wv).getJavascriptInterface("AndroidSheet")
        // Called by reflection, because the interface object's type isn't named here; isAccessible
        // lets invoke reach the method even if its class isn't public.
        sheet.javaClass.getMethod("act", String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(sheet, kind, arg)
        waitFor { true }
    }

    private fun writeNote(text: String) {
        // The cast throws unless the newest dialog is an AlertDialog, so callers wait for one
        // first.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        find(dialog.window!!.decorView, EditText::class.java)!!.setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test fun aSelectionBecomesAHighlightAndOfflineIsSentLaterWithItsId() {
        val r = open()
        // The second argument lands as the saved prefix and the fourth as the colour, as the
        // assert below checks.
        bridge(r).saveHighlight("Oil lamps", "Lamps", "gave way to", "yellow")
        waitFor { onServer().isNotEmpty() }
        val saved = onServer().single()
        assertEquals(listOf("Oil lamps", "Lamps", "yellow"), listOf(saved.text, saved.prefix, saved.color))
        // Once the save succeeds, the page is told the server's id for the marked text.
        assertEquals("pocketHlOnSaved(\"${saved.id}\", \"Oil lamps\")", ranOnPage(r, "pocketHlOnSaved"))

        unreachable()
        bridge(r).saveHighlight("electric ones", "gave way to", "", "yellow")
        waitFor { web(r).lastEvaluatedJavascript.contains("electric ones") }
        // While offline, the page still gets an id: the first quoted argument of the script. After
        // the flush the server holds a highlight with that same id.
        val queuedId = web(r).lastEvaluatedJavascript.substringAfter("(\"").substringBefore('"')
        reachable(flush = true)
        assertEquals("electric ones", onServer().single { it.id == queuedId }.text)
    }

    @Test fun noteColourAndDeleteReachTheServerAndThePage() {
        val h = highlight("Oil lamps")
        val gone = highlight("Keepers lived")
        val r = open()
        // A note the server turns down (the highlight is gone there) is reported, and the
        // device's copy keeps what the server has.
        runBlocking { api.deleteHighlight(gone.id) }
        // With an empty current note, this opens a dialog for writing one.
        bridge(r).editHighlightNote(gone.id, "")
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        writeNote("Lighthouse keepers")
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Couldn't save the note") == true }
        // After the refused note, the local copy keeps the server's null note rather than the text
        // typed.
        assertEquals(null, rule.app.offline.getHighlights(a.id)!!.single { it.id == gone.id }.note)

        bridge(r).editHighlightNote(h.id, "")
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        writeNote("Whale oil first")
        assertEquals("pocketHlSetNote(\"${h.id}\", \"Whale oil first\")", ranOnPage(r, "pocketHlSetNote"))
        waitFor { onServer().single().note == "Whale oil first" }

        // The colour action's argument is "id:colour", split at the colon.
        act(drawer(r), "color", "${h.id}:blue")
        assertEquals("pocketHlSetColor(\"${h.id}\", \"blue\")", ranOnPage(r, "pocketHlSetColor"))
        waitFor { onServer().single().color == "blue" }

        unreachable()
        bridge(r).deleteHighlight(h.id)
        // Queued, then gone from the device's copy.
        waitFor { rule.app.offline.getHighlights(a.id)?.isEmpty() == true }
        reachable(flush = true)
        assertTrue(onServer().isEmpty())
    }

    /**
     * Queued edits must show when the reader opens again before any flush: the restore script
     * carries the note and leaves out the deleted highlight.
     */
    @Test fun reopeningMarksTheHighlightsWithTheEditsStillQueued() {
        val kept = highlight("Oil lamps")
        val dropped = highlight("Keepers lived")
        val r = open()
        // The first open restores both seeded highlights.
        assertTrue("Keepers lived" in ranOnPage(r, "pocketHlRestore("))

        unreachable()
        bridge(r).editHighlightNote(kept.id, "")
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        writeNote("Whale oil first")
        bridge(r).deleteHighlight(dropped.id)
        // The local copy is down to the noted highlight alone once both queued edits have been
        // applied on the device.
        waitFor { rule.app.offline.getHighlights(a.id)?.singleOrNull()?.note == "Whale oil first" }

        reachable(flush = false)
        // A second ReaderActivity on the same article; its open plays the load again and waits for
        // the restore script.
        val restored = ranOnPage(open(), "pocketHlRestore(")
        assertTrue("\"note\":\"Whale oil first\"" in restored)
        assertFalse("Keepers lived" in restored)
    }

    @Test fun theDrawerListsNotesAndImagesSortedAsChosenAndItsActionsWork() {
        val oil = highlight("Oil lamps", color = "yellow", note = "Whale oil first")
        highlight("Keepers lived", color = "pink")
        val picture = imageHighlight(byteArrayOf(1, 2, 3))
        val r = open()
        val wv = drawer(r)
        val list = shown(wv)
        // Default order: "Keepers lived" is listed first though "Oil lamps" was highlighted first,
        // and the order flips under the colour sort below.
        assertTrue(list.indexOf("Keepers lived") < list.indexOf("Oil lamps"))
        assertTrue("Whale oil first" in list)
        assertTrue("data:image/jpeg;base64,AQID" in list)
        // Tapping an image entry calls act('image', id), the same action the capture test uses to
        // replace one.
        assertTrue("AndroidSheet.act('image','${picture.id}')" in list)

        act(wv, "sort", "color")
        assertTrue(shown(wv).let { it.indexOf("Oil lamps") < it.indexOf("Keepers lived") })
        // The chosen sort is stored in the reader prefs, not only in the sheet.
        assertEquals("color", r.prefs.highlightSort)

        act(wv, "delete", oil.id)
        // Deleting from the drawer unmarks the page, redraws the list and removes the highlight on
        // the server.
        assertEquals("pocketHlRemove(\"${oil.id}\")", ranOnPage(r, "pocketHlRemove"))
        assertFalse("Oil lamps" in shown(wv))
        waitFor { onServer().none { it.id == oil.id } }
    }

    @Test fun aCapturedImageBecomesAnImageHighlightOrReplacesOne() {
        val old = imageHighlight(byteArrayOf(1, 2, 3))
        val r = open()
        // Capturing adds a new image highlight alongside the seeded one.
        menu(r, "Capture image highlight")
        waitFor { onServer().size == 2 }
        val captured = onServer().single { it.id != old.id }
        assertEquals("image", captured.kind)
        assertTrue(image(captured.id).isNotEmpty())
        waitFor { ShadowToast.getTextOfLatestToast() == "Image highlight saved" }

        act(drawer(r), "image", old.id)
        // The image action on an existing highlight replaces its bytes in place, so the count
        // stays at two.
        waitFor { !image(old.id).contentEquals(byteArrayOf(1, 2, 3)) }
        assertEquals(2, onServer().size)
    }

    @Test fun shareMakesAPublicLinkAndShowsIt() {
        highlight("Oil lamps")
        val r = open()
        menu(r, "Share link")
        val wv = sheet()
        act(wv, "link", "1")
        waitFor { shadowOf(wv).lastEvaluatedJavascript?.startsWith("showShareUrl('http") == true }
        val url = shadowOf(wv).lastEvaluatedJavascript.substringAfter("('").substringBefore("')")
        // Opened by anyone: no session.
        val public = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }
        assertTrue("Keepers lived on the rocks" in public)
        // The shared page keeps the article text and wraps the highlighted text in a mark element.
        assertTrue(Regex("<mark[^>]*>Oil lamps</mark>").containsMatchIn(public))

        // The send action starts a chooser whose wrapped intent carries the link as its text.
        act(wv, "send", url)
        val chooser = shadowOf(r).nextStartedActivity
        @Suppress("DEPRECATION")
        assertEquals(url, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun exportSharesTheHtmlAsAFileOrPrintsIt() {
        highlight("Oil lamps", note = "Whale oil first")
        val r = open()
        menu(r, "Export")
        val export = shadowOf(sheet()).getJavascriptInterface("AndroidExport") as ExportDialogBridge
        // An HTML export limited to highlights, with custom CSS; the file must hold the highlight,
        // its note and the CSS, but not the other article text.
        export.run("html", "highlights", "plain", "blockquote{color:red}")
        waitFor { shadowOf(r).peekNextStartedActivity() != null }
        @Suppress("DEPRECATION")
        val send = shadowOf(r).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The file is shared through the app's FileProvider authority.
        assertEquals("app.welmevo.pocket.fileprovider", uri.authority)
        // Left open: closing the provider's stream fails under this JDK's module rules.
        val html = r.contentResolver.openInputStream(uri)!!.readBytes().decodeToString()
        assertTrue("Oil lamps" in html && "Whale oil first" in html && "blockquote{color:red}" in html)
        assertFalse("Keepers lived" in html)

        menu(r, "Export")
        (shadowOf(sheet()).getJavascriptInterface("AndroidExport") as ExportDialogBridge).run("pdf", "article", "clean", "")
        waitFor { r.printView != null }
        val print = r.printView!!
        waitFor { shadowOf(print).lastLoadDataWithBaseURL?.data?.contains("Keepers lived") == true }
        assertTrue(Regex("<mark[^>]*>Oil lamps</mark>").containsMatchIn(shown(print)))
        // Finishing the print view's load is what asks for printing.
        shadowOf(print).webViewClient.onPageFinished(print, null)
        // Printing was asked for: PrintManager says so, having no print service here.
        assertTrue(ShadowLog.getLogsForTag("PrintManager").isNotEmpty())
    }
}
