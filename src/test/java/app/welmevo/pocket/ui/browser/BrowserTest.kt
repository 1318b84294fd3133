/*
 * Robolectric tests of saving from the in-app browser screens to the local server replacement that
 * ServerRule starts, signed in as "reader" before each test. Each test opens a screen on a URL,
 * plays its page load through the shadow WebViewClient, and taps save or reader. It then answers
 * the scripts the screen evaluates: length probes first, then the DOM capture. Only after that
 * answer do the tests wait on the status text, a toast or a started activity, and then check what
 * the server stored.
 */
package app.welmevo.pocket.ui.browser

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import app.welmevo.pocket.R
import app.welmevo.pocket.ServerRule
import app.welmevo.pocket.data.api.SaveArticleRequest
import app.welmevo.pocket.ui.library.LibraryActivity
import app.welmevo.pocket.ui.reader.ReaderActivity
import app.welmevo.pocket.ui.reader.ReaderSwitch
import app.welmevo.pocket.waitFor
import java.net.URI
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pocketserver.Urls

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    @get:Rule val rule = ServerRule()

    /**
     * The address every test browses. Normalised, it is also the key under which the server's
     * stored page is looked up.
     */
    private val url = "https://example.com/lighthouses"
    // Longer than the 1 KB the Gecko screen asks of a captured page.
    private val page = "<html><head><title>Lighthouses</title></head><body><article>" +
        "<h1>Lighthouses</h1><p>" + "Keepers lived on the rocks for months. ".repeat(30) + "</p>" +
        "<h2>Lamps</h2><p>Oil lamps gave way to electric ones.</p></article></body></html>"

    @Before fun signIn() = rule.signIn()

    private fun browse(intent: Intent = Intent(rule.app, BrowserActivity::class.java).putExtra("url", url)): BrowserActivity =
        Robolectric.buildActivity(BrowserActivity::class.java, intent).setup().get()

    /** Plays the web view: [at] loads. */
    private fun load(web: WebView, at: String = url) {
        // Robolectric's WebView loads nothing, so the test calls the activity's own WebViewClient
        // the way a real load would: start, then finish.
        shadowOf(web).webViewClient.onPageStarted(web, at, null)
        shadowOf(web).webViewClient.onPageFinished(web, at)
    }

    /**
     * Plays the page's scripts for one save: each new script gets its answer (the text length,
     * which holds still, then [capture] for the DOM) while the clock runs on.
     */
    private fun answer(web: WebView, capture: String) {
        // The shadow keeps only the last script and callback evaluated, so seen tells a new script
        // from one already answered. Each script gets exactly one reply.
        var seen: ValueCallback<String>? = null
        waitFor {
            val cb = shadowOf(web).lastEvaluatedJavascriptCallback
            val script = shadowOf(web).lastEvaluatedJavascript.orEmpty()
            if (cb != null && cb !== seen) {
                seen = cb
                // A script reading innerText is taken as a length probe and always answered 640,
                // so successive probes see no growth. The first other script is taken as the
                // capture, and answering it ends the wait. Example: probe gives 640, half a second
                // passes, probe gives 640 again, then the capture returns the page's JSON.
                if ("innerText" in script) cb.onReceiveValue("640") else { cb.onReceiveValue(capture); return@waitFor true }
            }
            // Advancing the main looper's clock lets the screen's delayed steps run. waitFor
            // itself only idles, so without this a timed probe would never be evaluated and the
            // wait would time out after 20 seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            false
        }
    }

    /** What the page's capture script returns: JSON text, handed back JSON-quoted. */
    private fun dom(html: String, at: String = url) =
        JSONObject.quote(JSONObject().put("html", html).put("title", "Lighthouses").put("url", at).toString())

    private fun saved() = rule.server.store.articles("reader")

    private fun status(b: BrowserActivity) = b.binding.browserSaveStatus.text.toString()

    @Test fun browsesAndSavesTheRenderedPage() {
        val b = browse()
        assertEquals(url, shadowOf(b.binding.browserWebview).lastLoadedUrl)
        load(b.binding.browserWebview)
        b.binding.browserSaveFab.performClick()
        assertEquals("Saving…", status(b))
        answer(b.binding.browserWebview, dom(page))
        waitFor { status(b) == "Saved to Pocket" }
        assertEquals("Lighthouses", saved().single().title)
        assertEquals(page, rule.server.store.page(Urls.normalise(URI(url))))
    }

    /**
     * The teaser is saved straight through the API with a short body and cached offline, so the
     * screen finds the URL already known. Saving the full page then updates that one article
     * rather than adding a second, as single() checks.
     */
    @Test fun aKnownPageIsRescrapedAndAnUnreadableOneSavedByItsUrl() {
        val teaser = runBlocking { rule.app.api.pocket.save(SaveArticleRequest(url, "<article><p>Keepers.</p></article>")) }.article
        rule.app.offline.cacheArticle(teaser)
        val b = browse()
        load(b.binding.browserWebview)
        b.binding.browserSaveFab.performClick()
        answer(b.binding.browserWebview, dom(page))
        waitFor { status(b) == "Saved to Pocket" }
        assertEquals("Article updated with the full page content", ShadowToast.getTextOfLatestToast())
        assertTrue("Oil lamps" in saved().single().text.orEmpty())

        val other = "https://example.com/tides"
        val c = browse(Intent(rule.app, BrowserActivity::class.java).putExtra("url", other))
        load(c.binding.browserWebview, other)
        c.binding.browserSaveFab.performClick()
        // A capture answered with JSON null still saves the article, by its URL alone and with no
        // snapshot key.
        answer(c.binding.browserWebview, "null")
        waitFor { status(c) == "Saved to Pocket" }
        assertNull(saved().single { it.url == other }.snapshotKey)
    }

    @Test fun aRefusedSaveShowsTheServersError() {
        val file = "file:///sdcard/lighthouses.html"
        val b = browse(Intent(rule.app, BrowserActivity::class.java).putExtra("url", file))
        load(b.binding.browserWebview, file)
        b.binding.browserSaveFab.performClick()
        answer(b.binding.browserWebview, dom(page, file))
        waitFor { b.binding.browserSaveStatus.text.startsWith("Couldn’t") }
        assertEquals("Couldn’t save: A valid http(s) url is required", status(b))
        assertTrue(saved().isEmpty())
    }

    @Test fun theReaderButtonSavesThenOpensTheReaderWhoseBackReturns() {
        val b = browse()
        load(b.binding.browserWebview)
        b.binding.browserReader.performClick()
        answer(b.binding.browserWebview, dom(page))
        waitFor { shadowOf(b).peekNextStartedActivity() != null }
        val toReader = shadowOf(b).nextStartedActivity
        assertEquals(ReaderActivity::class.java.name, toReader.component?.className)
        // The reader is started on the saved article's id. Its back button finishes only the
        // reader, leaving the browser underneath.
        assertEquals(saved().single().id, toReader.getStringExtra("article_id"))
        val r = Robolectric.buildActivity(ReaderActivity::class.java, toReader).setup().get()
        r.binding.readerBack.performClick()
        assertTrue(r.isFinishing)
        assertFalse(b.isFinishing)

        // Opened from the reader, the reader button goes back to it.
        val fromReader = browse(Intent(rule.app, BrowserActivity::class.java).putExtra("url", url)
            .putExtra(ReaderSwitch.EXTRA_FROM_READER, true))
        // With EXTRA_FROM_READER set, the reader button finishes the browser at once, with no page
        // load or save.
        fromReader.binding.browserReader.performClick()
        assertTrue(fromReader.isFinishing)
    }

    @Test fun theGeckoScreenBrowsesSavesAndOpensTheReader() {
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The flag is reset in finally, so a failed open cannot leave later tests on the Gecko
        // screen.
        AppBrowser.useGecko = true
        try { AppBrowser.open(from, url) } finally { AppBrowser.useGecko = false }
        val g = Robolectric.buildActivity(GeckoBrowserActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        // The GeckoView's first child is read as a WebView and driven like the plain screen's.
        // This screen reports a save with a toast rather than a status line.
        val web = g.findViewById<GeckoView>(R.id.gecko_view).getChildAt(0) as WebView
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        load(web)
        g.findViewById<View>(R.id.gecko_save_fab).performClick()
        answer(web, dom(page))
        waitFor { ShadowToast.getTextOfLatestToast() == "Saved to Pocket" }
        assertEquals("Lighthouses", saved().single().title)
        g.findViewById<View>(R.id.gecko_reader).performClick()
        assertEquals(saved().single().id, shadowOf(g).nextStartedActivity.getStringExtra("article_id"))
    }

    @Test fun theLibraryUrlBarOpensTheLinkInTheBrowserWhichSavesIt() {
        val lib = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
        lib.binding.libraryAddToggle.performClick()
        assertEquals(View.VISIBLE, lib.binding.libraryUrlBar.visibility)
        lib.binding.libraryUrlInput.setText("example.com/lighthouses")
        lib.binding.libraryOpenButton.performClick()
        assertEquals(View.GONE, lib.binding.libraryUrlBar.visibility)
        val open = shadowOf(lib).nextStartedActivity
        assertEquals(url, open.getStringExtra("url"))
        val b = browse(open)
        load(b.binding.browserWebview)
        answer(b.binding.browserWebview, dom(page))
        waitFor { status(b) == "Saved to Pocket" }
        assertEquals(url, saved().single().url)
    }
}
