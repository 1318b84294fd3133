/*
 * Tests the reader's word look-up and translation overlay under Robolectric, against ServerRule's
 * server and dictionary packs installed from it. Double-taps and overlay calls are played by
 * invoking the JavaScript interfaces the activity registered, then the tests read the last script
 * evaluated on the page or the sheet. Each test first works with the server up and then stops it.
 * After that, results have to come from the packs, the look-up cache, the cached chunks or the
 * outbox.
 */
package app.welmevo.pocket.ui.reader

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.welmevo.pocket.ServerRule
import app.welmevo.pocket.data.api.Article
import app.welmevo.pocket.data.api.SaveArticleRequest
import app.welmevo.pocket.ui.library.LibraryActivity
import app.welmevo.pocket.waitFor
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LookupTest {
    @get:Rule val rule = ServerRule()

    /**
     * Passed as the look-up's sentence and placed in the page; the server's answer quotes it back.
     */
    private val context = "The house stood by the water. Its door was open."

    @Before fun signIn() = rule.signIn()

    /**
     * A new ReaderPrefs each call. Asserts read values the activity wrote, and writes here change
     * what the activity does next.
     */
    private fun prefs() = ReaderPrefs(rule.app)

    private fun save(): Article = runBlocking {
        rule.app.api.pocket.save(SaveArticleRequest("https://example.com/homes",
            "<html><body><article><h1>Homes</h1><p>$context</p><p>A book lay on the table.</p></article></body></html>")).article
    }

    /** Opens [a] as the library does and waits for its record, which boots the translation overlay. */
    private fun open(a: Article): ReaderActivity {
        val intent = Intent(rule.app, ReaderActivity::class.java)
            .putExtra("article_id", a.id).putExtra("title", a.title).putExtra("kind", "article")
        val r = Robolectric.buildActivity(ReaderActivity::class.java, intent).setup().get()
        // The translation boot script runs only after the article's record loads, so it marks the
        // reader as ready.
        waitFor { "pocketTrBoot" in js(r.binding.readerWebview) }
        return r
    }

    /** Installs an offline dictionary pack from the server, as the library's storage dialog does. */
    private fun install(vararg packs: String) {
        val api = rule.app.api
        val catalog = rule.app.dicts.fetchCatalog(api.okhttp, api.baseUrl)
        // Installs each named pack from the fetched catalog; the callback's two arguments are
        // ignored.
        for (p in packs) rule.app.dicts.downloadPack(api.okhttp, api.baseUrl, catalog, p) { _, _ -> }
    }

    /**
     * orEmpty lets the waits test with `in` before any script has run.
     */
    private fun js(wv: WebView) = shadowOf(wv).lastEvaluatedJavascript.orEmpty()

    private fun call(o: Any, name: String, vararg args: Any): Any? =
        o.javaClass.methods.first { it.name == name }.apply { isAccessible = true }.invoke(o, *args)

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Plays the article page: [word] double-tapped. Returns the look-up sheet's page, loaded. */
    private fun lookUp(r: ReaderActivity, word: String): WebView {
        val before = ShadowDialog.getLatestDialog()
        call(shadowOf(r.binding.readerWebview).getJavascriptInterface("AndroidPocket"), "lookup", word, context)
        // Compared by identity with the dialog from before, so an older sheet can't satisfy the
        // wait.
        waitFor { ShadowDialog.getLatestDialog() !== before }
        // single throws unless the sheet holds exactly one WebView.
        val wv = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<WebView>().single()
        // Plays the sheet page's load finishing, after which the sheet pushes its results by
        // script.
        shadowOf(wv).webViewClient.onPageFinished(wv, "https://pocket.example/")
        return wv
    }

    private fun lexicon(sheet: WebView) = shadowOf(sheet).getJavascriptInterface("AndroidLexicon")

    @Test fun doubleTapLooksUpOnTheServerThenInAPackOrTheCache() {
        // "both" asks for definition and translation, with Spanish as the target and both packs
        // installed.
        prefs().apply { doubleTap = "both"; translateLang = "Spanish" }
        install("en", "es")
        val r = open(save())
        val sheet = lookUp(r, "house")
        waitFor { "A building that people live in." in js(sheet) }
        // The server quotes the sentence the word stood in; the packs cannot.
        assertTrue("The house stood by the water." in js(sheet))
        call(lexicon(sheet), "tab", "translate")
        waitFor { "casa · alojar" in js(sheet) }
        // The tab last opened is stored as the default for the next look-up.
        assertEquals("translate", prefs().lookupTab)

        rule.server.stop()
        val book = lookUp(r, "book")
        // "book" was never looked up online, so with the server stopped its translation comes from
        // the pack.
        waitFor { "libro · reservar" in js(book) }
        val again = lookUp(r, "house")
        // "house" again also shows the server's quoted sentence, which the packs lack, so it comes
        // from the cache.
        waitFor { "casa · alojar" in js(again) && "The house stood by the water." in js(again) }

        prefs().doubleTap = "off"
        val last = ShadowDialog.getLatestDialog()
        call(shadowOf(r.binding.readerWebview).getJavascriptInterface("AndroidPocket"), "lookup", "water", context)
        waitFor { true }
        // With double-tap off, the bridge call opens no sheet, and the newest dialog is the same
        // object.
        assertSame(last, ShadowDialog.getLatestDialog())
    }

    @Test fun theSaveButtonSendsTheEntryToTheWordListOrQueuesIt() {
        val r = open(save())
        val sheet = lookUp(r, "house")
        waitFor { "AndroidLexicon.save(0)" in js(sheet) }
        // Saves the sheet's first entry, index 0, to the word list.
        call(lexicon(sheet), "save", 0)
        waitFor { ShadowToast.getTextOfLatestToast() == "Saved to lexicon." }
        val library = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
        library.binding.libraryLexicon.performClick()
        waitFor {
            // The library's lexicon dialog shows the saved word with its part of speech and
            // definition.
            views(ShadowDialog.getLatestDialog().window!!.decorView)
                .any { it is TextView && it.text.toString() == "house (noun)\nA building that people live in." }
        }

        rule.server.stop()
        val again = lookUp(r, "house")
        waitFor { "AndroidLexicon.save(0)" in js(again) }
        call(lexicon(again), "save", 0)
        // Saved while offline, the entry goes to the outbox as one item.
        waitFor { rule.app.offline.outboxSize() == 1 }
    }

    /** Plays the overlay: a call through the bridge, answered in `pocketTrCb`; returns (status, body). */
    private fun request(r: ReaderActivity, method: String, path: String, body: String, id: String): Pair<Int, String> {
        (shadowOf(r.binding.readerWebview).getJavascriptInterface("AndroidTranslate") as TranslationBridge)
            .request(method, path, body, id)
        // Each reply is a call of the form pocketTrCb("id",status,body);, guarded so that a
        // missing callback does nothing.
        val head = "if(window.pocketTrCb)pocketTrCb(\"$id\","
        waitFor { js(r.binding.readerWebview).startsWith(head) }
        // Splits at the first comma only, because the body holds commas; the body is a JSON string
        // literal, so for example 201,"{...}" gives 201 and the text inside the quotes.
        val (status, text) = js(r.binding.readerWebview).removePrefix(head).removeSuffix(");").split(",", limit = 2)
        return status.toInt() to Json.parseToJsonElement(text).jsonPrimitive.content
    }

    @Test fun translationComesThroughTheBridgeInThePrefsLayoutAndReadsOffline() {
        prefs().apply { translationLayout = "columns"; translateModel = "fast"; tapTranslate = "on" }
        install("es")
        val a = save()
        val r = open(a)
        val boot = js(r.binding.readerWebview)
        // The boot script carries the prefs set above, including model, layout and tap.
        assertTrue(boot, listOf("\"model\":\"fast\"", "\"layout\":\"columns\"", "\"tap\":\"on\"").all { it in boot })
        // The page's scripts (none runs here): a look-up quotes the block's original, which the overlay
        // keeps in .pocket-tr-orig, and the sentence view spaces each sentence from its translation.
        val page = shadowOf(r.binding.readerWebview).lastLoadDataWithBaseURL.data
        assertTrue("(block.querySelector(':scope > .pocket-tr-orig') || block)" in page && "orig.className = 'pocket-tr-orig'" in page)
        assertTrue("createTextNode(a[i].replace(/\\s*$/, ' '))" in page)

        val bridge = shadowOf(r.binding.readerWebview).getJavascriptInterface("AndroidTranslate") as TranslationBridge
        bridge.openSheet()
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        val i = ReaderPrefs.TRANSLATE_LANGS.indexOf("Spanish")
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, i, i.toLong())
        assertEquals("if(window.pocketTrShow)pocketTrShow(\"Spanish\");", js(r.binding.readerWebview))
        val (created, meta) = request(r, "POST", "", """{"lang":"Spanish","model":"fast"}""", "tr1")
        // Creating the translation answers 201 with the chosen model and one chunk.
        assertTrue(meta, created == 201 && "\"model\":\"fast\"" in meta && "\"chunks\":1" in meta)
        val (_, chunk) = request(r, "GET", "/Spanish/chunks/0", "", "tr2")
        assertTrue(chunk, "The casa stood by the agua." in chunk)
        // Stores the chunk on the device, where the reader opened offline finds it.
        bridge.cacheChunk("Spanish", 0, chunk)
        // A layout chosen in the prefs sheet reaches the overlay at once.
        r.binding.readerPrefsButton.performClick()
        val layouts = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(app.welmevo.pocket.R.id.group_translation_layout)
        views(layouts).first { it is TextView && it.text == "Stacked" }.performClick()
        assertTrue("\"layout\":\"stacked\"" in js(r.binding.readerWebview))
        // A pref set from the page is stored in ReaderPrefs and is in the next boot script.
        bridge.setPref("translationView", "sentences")
        waitFor { prefs().translationView == "sentences" }

        rule.server.stop()
        val offline = open(a)
        val kept = shadowOf(offline.binding.readerWebview).getJavascriptInterface("AndroidTranslate") as TranslationBridge
        // With the server stopped, the cached chunk comes back unchanged.
        assertEquals(chunk, kept.cachedChunk("Spanish", 0))
        assertTrue("\"view\":\"sentences\"" in js(offline.binding.readerWebview))
        // Tap-to-translate, from the pack on the device.
        assertTrue("casa" in kept.dict("house", "Spanish"))
    }
}
