/*
 * Covers the notes features: creating and opening notebooks from the library, NotesActivity's web
 * view of the server's notes page, HandwrittenPageActivity's ink sync and transcription, the
 * reader's pen, and SpikeEditorActivity's choice of URL. Page scripts never run. Instead the tests
 * play the page, calling the app's JavaScript bridge objects by reflection through call, answering
 * evaluateJavascript callbacks through answer, and reading the last script the app ran through js.
 * Ink goes in as JSON built by ink and stroke, and serverInk reads it back from the server's copy
 * of a page.
 */
package app.welmevo.pocket.ui.notes

import org.robolectric.annotation.Config
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import app.welmevo.pocket.R
import app.welmevo.pocket.ServerRule
import app.welmevo.pocket.data.api.CreateNotebookRequest
import app.welmevo.pocket.data.api.PatchNotePageRequest
import app.welmevo.pocket.data.api.SaveArticleRequest
import app.welmevo.pocket.ui.ink.HandwrittenPageActivity
import app.welmevo.pocket.ui.ink.InkPages
import app.welmevo.pocket.ui.library.LibraryActivity
import app.welmevo.pocket.ui.reader.ReaderActivity
import app.welmevo.pocket.ui.reader.ReaderPrefs
import app.welmevo.pocket.ui.theme.PocketTheme
import app.welmevo.pocket.ui.spike.SpikeEditorActivity
import app.welmevo.pocket.waitFor
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NotesTest {
    @get:Rule val rule = ServerRule()

    @Before fun signIn() = rule.signIn()

    /** Plays the page: calls [method] of the bridge object the page would call as [name]. */
    private fun call(web: WebView, name: String, method: String, vararg args: String): Any? {
        // The bridge method is found by name alone and always given string arguments, as page
        // script would pass them.
        val bridge = shadowOf(web).getJavascriptInterface(name)
        return bridge.javaClass.declaredMethods.first { it.name == method }
            .apply { isAccessible = true }.invoke(bridge, *args)
    }

    /** Plays the page: answers the last script the app ran with [value]. */
    private fun answer(web: WebView, value: String) {
        // Replies to the callback of the most recent evaluateJavascript call.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(value)
        waitFor { true }
    }

    /** The web view that a screen sets as its whole content. */
    private fun contentWeb(a: Activity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /**
     * orEmpty lets "in" and startsWith checks run before any script has been evaluated.
     */
    private fun js(web: WebView): String = shadowOf(web).lastEvaluatedJavascript.orEmpty()

    /** Taps [id] in the web sheet last shown (pen style, paper). */
    private fun sheetAct(kind: String, id: String) {
        // The sheet is the latest dialog, and its WebView is found by searching its view tree.
        val sheet = ShadowDialog.getLatestDialog()
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g ->
            (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) }
        }
        call(find(sheet.window!!.decorView)!!, "AndroidSheet", "act", kind, id)
        waitFor { true }
    }

    /** One page of a new notebook titled [title], as the server made it. */
    private fun newPage(title: String): String = runBlocking {
        // A new notebook gets one page from the server; single() fails on any other count.
        val notebook = rule.app.api.pocket.createNotebook(CreateNotebookRequest(title)).notebook
        rule.server.notes.of(notebook.id).single().id
    }

    /**
     * Two points as x, y, pressure triples, with width 2 and a dark colour.
     */
    private fun stroke(id: String) = """{"id":"$id","w":2,"c":"#1a1a1a","pts":[10,10,0.5,40,10,0.5]}"""

    /**
     * A version 2 ink document with strokes on page "1" and an empty "del" map. The template key
     * is added only when given: ink("b", template = "grid") ends with ,"template":"grid"}.
     */
    private fun ink(vararg ids: String, template: String? = null) =
        """{"v":2,"pages":{"1":[${ids.joinToString(",") { stroke(it) }}]},"del":{}""" +
            (template?.let { ""","template":"$it"}""" } ?: "}")

    /** The ids of the strokes in the server's copy of page [id], and its paper. */
    private fun serverInk(id: String): Pair<List<String>, String?> {
        val content = rule.server.notes.get("reader", id)!!.content!!.jsonObject
        // Stroke ids come back in the server's order, which the merge check relies on.
        val strokes = content["pages"]!!.jsonObject["1"] as List<*>
        return strokes.map { (it as JsonObject)["id"]!!.jsonPrimitive.content } to content["template"]?.jsonPrimitive?.content
    }

    // Tall enough for the library list under the home widgets.
    @Config(qualifiers = "h1600dp")
    @Test fun newNoteCreatesANotebookAndOpensItAsDoesANoteInTheList() {
        val library = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
        library.binding.libraryNotes.performClick()
        waitFor { shadowOf(library).peekNextStartedActivity() != null }
        // Exactly one note exists after the click, and the opened intent carries its id.
        val notebook = rule.server.store.articles("reader").single { it.kind == "note" }
        val opened = shadowOf(library).nextStartedActivity
        assertEquals(NotesActivity::class.java.name, opened.component?.className)
        assertEquals(notebook.id, opened.getStringExtra(NotesActivity.EXTRA_NOTEBOOK_ID))

        // A refresh makes the library list the new notebook so its row can be tapped.
        library.refresh()
        val rows = library.binding.libraryRecycler
        waitFor { rows.findViewById<View?>(R.id.article_title) != null }
        (rows.findViewById<View>(R.id.article_title).parent as View).performClick()
        assertEquals(notebook.id, shadowOf(library).nextStartedActivity.getStringExtra(NotesActivity.EXTRA_NOTEBOOK_ID))
    }

    @Test fun newNoteShowsTheServersNotesPageWhoseListOpensTheNotebooksPage() {
        val library = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
        library.binding.libraryNotes.performClick()
        waitFor { shadowOf(library).peekNextStartedActivity() != null }
        // The notes screen is built from the intent the library actually started.
        val notes = Robolectric.buildActivity(NotesActivity::class.java, shadowOf(library).nextStartedActivity).setup().get()
        val web = contentWeb(notes)
        val notebook = rule.server.store.articles("reader").single { it.kind == "note" }
        val url = shadowOf(web).lastLoadedUrl
        // Before the fragment the URL is the server's notes page for this notebook; the token
        // rides in the fragment.
        assertEquals("${rule.server.baseUrl}notes?id=${notebook.id}", url.substringBefore('#'))

        // The web view's part: the page, then the list its script reads with the fragment's token.
        val page = URL(url.substringBefore('#')).readText()
        // The served page calls back into the app's PocketNotesHost bridge to open a page.
        assertTrue("PocketNotesHost.openInkPage(p.id, p.title)" in page)
        // Follows what the page's script would do: the data-src path resolved against the page
        // URL, fetched with a Bearer token decoded from the fragment.
        val list = URL(URL(url), Regex("data-src=\"([^\"]+)\"").find(page)!!.groupValues[1]).openConnection()
            .apply { setRequestProperty("Authorization", "Bearer " + Uri.decode(url.substringAfter("#token="))) }
            .getInputStream().use { it.readBytes().decodeToString() }
        val listed = Json.parseToJsonElement(list).jsonObject["pages"]!!.jsonArray.single().jsonObject
        val pageId = rule.server.notes.of(notebook.id).single().id
        assertEquals(pageId to "Untitled note", listed["id"]!!.jsonPrimitive.content to listed["title"]!!.jsonPrimitive.content)

        // Calling the bridge as the page would starts HandwrittenPageActivity with the page's id.
        call(web, "PocketNotesHost", "openInkPage", pageId, "Untitled note")
        val opened = shadowOf(notes).nextStartedActivity
        assertEquals(HandwrittenPageActivity::class.java.name, opened.component?.className)
        assertEquals(pageId, opened.getStringExtra("page_id"))
    }

    @Test fun notesScreenLoadsTheAppWithTheTokenOpensPagesFollowsLinksAndGoesBack() {
        // The space in the id shows the encoding: "nb 1" becomes "nb+1" in the query, and the
        // token is URL-encoded in the fragment.
        val intent = Intent(rule.app, NotesActivity::class.java).putExtra(NotesActivity.EXTRA_NOTEBOOK_ID, "nb 1")
        val notes = Robolectric.buildActivity(NotesActivity::class.java, intent).setup().get()
        val web = contentWeb(notes)
        val token = URLEncoder.encode(rule.app.auth.token, "UTF-8")
        val base = rule.server.baseUrl
        assertEquals("${base}notes?id=nb+1#token=$token", shadowOf(web).lastLoadedUrl)

        // A blank page id is ignored and starts nothing.
        call(web, "PocketNotesHost", "openInkPage", " ", "Blank")
        assertNull(shadowOf(notes).peekNextStartedActivity())
        call(web, "PocketNotesHost", "openInkPage", "p1", "Sketch")
        val page = shadowOf(notes).nextStartedActivity
        assertEquals(InkPages.intent(notes, "p1", "Sketch").component, page.component)
        assertEquals("p1", page.getStringExtra("page_id"))

        // Builds a main-frame GET with a gesture and returns whether the client takes the load
        // over from the web view.
        fun follow(url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // Pages under the server's notes path stay in the web view; any other site is handed to
        // ACTION_VIEW.
        assertFalse(follow("${base}notes/page/2"))
        assertTrue(follow("https://example.com/tides"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(notes).nextStartedActivity.action)

        // The page went from the notebook to one of its pages.
        shadowOf(web).pushEntryToHistory(shadowOf(web).lastLoadedUrl)
        // Two history entries give the web view a page to go back to, so Back steps back inside it
        // instead of finishing.
        shadowOf(web).pushEntryToHistory("${base}notes/page/2")
        notes.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(notes.isFinishing)
        // The library path is taken over and finishes the screen, returning to the library.
        assertTrue(follow("${base}library"))
        assertTrue(notes.isFinishing)
    }

    @Test fun handwrittenPageLoadsSyncsAdoptsNewerInkAndKeepsItsPaper() {
        val id = newPage("Sketches")
        // The server's copy starts with stroke b on grid paper before the page opens.
        runBlocking { rule.app.api.pocket.patchNotePage(id, PatchNotePageRequest(content = Json.parseToJsonElement(ink("b", template = "grid")))) }
        val page = Robolectric.buildActivity(HandwrittenPageActivity::class.java, InkPages.intent(rule.app, id, null)).setup()
        val a = page.get()
        val web = a.findViewById<WebView>(R.id.hw_webview)!!
        val status = a.findViewById<TextView>(R.id.hw_status)!!
        // No copy on the device: the server's is taken, with its paper.
        waitFor { File(a.filesDir, "note-ink/$id.json").exists() && js(web) == "window.pocketSheet&&pocketSheet.setTemplate('grid')" }
        // The title comes from the server's page.
        assertEquals("Sketches", a.findViewById<TextView>(R.id.hw_title)!!.text)
        // loadInk returns the ink stored on the device to the page.
        assertTrue("\"b\"" in call(web, "AndroidInk", "loadInk") as String)

        // A stroke written here, while another device added one.
        runBlocking { rule.app.api.pocket.patchNotePage(id, PatchNotePageRequest(content = Json.parseToJsonElement(ink("c")))) }
        // saveInk writes locally and marks the page Saved at once; the 3 s idle lets a delayed
        // upload run.
        call(web, "AndroidInk", "saveInk", ink("b", "a"))
        assertEquals("Saved", status.text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitFor { status.text == "Synced" }
        // The merge keeps the server's b and c, appends the local a, and keeps the grid paper.
        assertEquals(listOf("b", "c", "a") to "grid", serverInk(id))
        // The page is then told to adopt the merged ink, which includes the other device's c.
        waitFor { "pocketInk.adopt(" in js(web) }
        assertTrue("\"c\"" in js(web))

        // The more button opens the sheet, and choosing dots paper reaches the server.
        a.findViewById<View>(R.id.hw_more)!!.performClick()
        sheetAct("paper", "dots")
        waitFor { serverInk(id).second == "dots" }
        // The page keeps the paper with its ink, which the next open takes.
        call(web, "AndroidInk", "storeInk", ink("b", "c", "a", template = "dots"))
        // Destroying and reopening shows that the page starts from its stored copy and syncs
        // again.
        page.pause().stop().destroy()
        val again = Robolectric.buildActivity(HandwrittenPageActivity::class.java, InkPages.intent(rule.app, id, null)).setup().get()
        val againStatus = again.findViewById<TextView>(R.id.hw_status)!!
        waitFor { againStatus.text == "Synced" }
        assertEquals("dots", serverInk(id).second)

        // With the server down, a save lands in the outbox and the status says it will sync later.
        rule.server.stop()
        call(again.findViewById(R.id.hw_webview)!!, "AndroidInk", "saveInk", ink("b", "c", "a", "d"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitFor { rule.app.offline.outboxSize() == 1 && againStatus.text == "Offline — will sync" }
    }

    /**
     * Native graphics mode makes Bitmap drawing and PNG compression produce real pixels for
     * recognition.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun transcribeSendsThePagePictureToTheServersRecognition() {
        val a = Robolectric.buildActivity(HandwrittenPageActivity::class.java, InkPages.intent(rule.app, newPage("Memo"), null)).setup().get()
        val web = a.findViewById<WebView>(R.id.hw_webview)!!
        val transcribe = a.findViewById<View>(R.id.hw_transcribe)!!
        transcribe.performClick()
        // An answer of 0 to the first script ends with the empty-page toast; 5 lets it go on and
        // ask for the picture.
        answer(web, "0")
        assertEquals("Nothing written on this page yet", ShadowToast.getTextOfLatestToast())

        transcribe.performClick()
        answer(web, "5")
        assertEquals("window.pocketSheet.recognitionPng()", js(web))
        // Large dark text on white gives recognition something to read. The data URL is wrapped in
        // quotes because evaluateJavascript hands back values JSON-encoded.
        val picture = Bitmap.createBitmap(900, 300, Bitmap.Config.ARGB_8888)
        Canvas(picture).apply {
            drawColor(Color.WHITE)
            drawText("HELLO", 60f, 200f, Paint().apply { textSize = 140f; isAntiAlias = true })
        }
        val png = ByteArrayOutputStream().also { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        answer(web, "\"data:image/png;base64,${Base64.encodeToString(png, Base64.NO_WRAP)}\"")
        waitFor { a.findViewById<TextView>(R.id.hw_status)!!.text == "Transcribed" }
    }

    /** A stylus stroke from left to right at height [y]. */
    private fun stylus(v: View, y: Float) {
        // Eleven stylus events 8 ms apart: down at x 20, moves, and up at x 120, stepping 10 along
        // x at pressure 0.5.
        val down = SystemClock.uptimeMillis()
        (0..10).forEach { i ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 10 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            val props = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_STYLUS }
            val coords = MotionEvent.PointerCoords().apply { x = 20f + 10 * i; this.y = y; pressure = 0.5f }
            val e = MotionEvent.obtain(down, down + i * 8L, action, 1, arrayOf(props), arrayOf(coords), 0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_STYLUS, 0)
            v.dispatchTouchEvent(e)
            // Each event is recycled after dispatch, since obtain takes it from a pool.
            e.recycle()
        }
    }

    @Test fun penOnTheArticleWritesSavesSyncsUndoesAndKeepsItsStyle() {
        val article = runBlocking {
            // The article is saved through the API so the reader has content to load.
            rule.app.api.pocket.save(SaveArticleRequest("https://example.com/tides", "<article><p>Tides turn twice a day.</p></article>")).article
        }
        val intent = Intent(rule.app, ReaderActivity::class.java).putExtra("article_id", article.id).putExtra("title", "Tides")
        val r = Robolectric.buildActivity(ReaderActivity::class.java, intent).setup().get()
        val web = r.binding.readerWebview
        // The reader's HTML must include the ink script before the pen can be used.
        waitFor { "<script src=\"pdfjs/ink.js\"></script>" in shadowOf(web).lastLoadDataWithBaseURL?.data.orEmpty() }
        assertEquals(View.GONE, r.binding.readerPenUndo.visibility)
        // On the default dark theme the pen's buttons take the chrome's colours, on and off told apart.
        val dark = PocketTheme.resolve(ReaderPrefs(r))
        // Reads the tint for the view's current state, so an on and an off button can be told
        // apart.
        fun tint(v: android.widget.ImageView) = v.imageTintList!!.getColorForState(v.drawableState, 0)
        assertEquals(dark.text, tint(r.binding.readerPenButton))

        // Turning the pen on shows Undo and gives the pen button the link colour.
        r.binding.readerPenButton.performClick()
        assertEquals(View.VISIBLE, r.binding.readerPenUndo.visibility)
        assertEquals(listOf(dark.link, dark.text), listOf(tint(r.binding.readerPenButton), tint(r.binding.readerPenUndo)))
        assertEquals("window.pocketInk&&pocketInk.setPen(true,false)", js(web))
        stylus(web, 50f)
        // Strokes reach the page as x, y, pressure triples: the first two points are (20, 50) and
        // (30, 50).
        assertTrue(js(web), js(web).startsWith("window.pocketInk&&pocketInk.commit([20.0,50.0,0.5,30.0,50.0,0.5,") && js(web).endsWith("],false)"))

        call(web, "AndroidInk", "saveInk", ink("a"))
        // The ink file is written during the saveInk call; the upload follows after the idle.
        assertTrue("\"a\"" in File(r.filesDir, "reader-ink/${article.id}.json").readText())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitFor { runBlocking { rule.app.api.pocket.getInk(article.id).data } != null }

        r.binding.readerPenUndo.performClick()
        assertEquals("window.pocketInk&&pocketInk.undo()", js(web))
        r.binding.readerPenStyle.performClick()
        // The picked colour is stored in ReaderPrefs and sent to the page along with a width of
        // 3.0.
        sheetAct("pick", "c:4")
        assertEquals(0xff9b1c1c.toInt(), ReaderPrefs(r).penColor)
        assertEquals("window.pocketInk&&pocketInk.setStyle&&pocketInk.setStyle(3.0,'#9b1c1c')", js(web))
    }

    @Test fun spikeEditorOpensItsPageOrALocalOneInADebugBuild() {
        fun loaded(url: String?): String? {
            // The url extra is put only when given, so null tests the default.
            val intent = Intent(rule.app, SpikeEditorActivity::class.java).apply { url?.let { putExtra("url", it) } }
            val web = contentWeb(Robolectric.buildActivity(SpikeEditorActivity::class.java, intent).setup().get())
            return shadowOf(web).lastLoadedUrl
        }
        // With no extra, or with a host other than the local one, the editor loads the default
        // page.
        assertEquals("https://reader.example/spike-editor", loaded(null))
        assertEquals("http://10.0.2.2:5173/spike-editor", loaded("http://10.0.2.2:5173/spike-editor"))
        assertEquals("https://reader.example/spike-editor", loaded("https://elsewhere.example/spike-editor"))
    }
}
