/*
 * Robolectric tests cover reader preferences: the settings sheet's chips, custom themes, the font
 * picker, speech, and syncing the choices with the server. Each test saves an article, opens the
 * reader on it and waits until HTML is loaded. Choices are then checked through the last script
 * evaluated in the web view, through ReaderPrefs, through view colours, and through the server's
 * settings. patch writes one readerPrefs key together with a per-key time in a meta object, which
 * the server compares to keep the newer write. The ScriptLog shadow records every script for the
 * test that needs more than the last one.
 */
package app.welmevo.pocket.ui.reader

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import app.welmevo.pocket.R
import app.welmevo.pocket.ServerRule
import app.welmevo.pocket.data.api.ApiClient
import app.welmevo.pocket.data.api.PatchSettingsRequest
import app.welmevo.pocket.data.api.SaveArticleRequest
import app.welmevo.pocket.ui.theme.PocketTheme
import app.welmevo.pocket.waitFor
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import android.webkit.ValueCallback

@RunWith(RobolectricTestRunner::class)
class ReaderPrefsTest {
    @get:Rule val rule = ServerRule()

    @Before fun signIn() = rule.signIn()

    /**
     * The intent has no kind extra; the wait ends once loadDataWithBaseURL has received non-empty
     * data.
     */
    private fun openReader(): ReaderActivity {
        val a = runBlocking {
            rule.app.api.pocket.save(SaveArticleRequest("https://example.com/keepers",
                "<article><h1>Keepers</h1><p>Keepers lived on the rocks for months.</p></article>")).article
        }
        val r = Robolectric.buildActivity(ReaderActivity::class.java, android.content.Intent(rule.app, ReaderActivity::class.java)
            .putExtra("article_id", a.id).putExtra("title", a.title)).setup().get()
        waitFor { !shadowOf(r.binding.readerWebview).lastLoadDataWithBaseURL?.data.isNullOrEmpty() }
        return r
    }

    /**
     * Empty until a script has been evaluated, so comparisons need no null checks.
     */
    private fun js(r: ReaderActivity): String = shadowOf(r.binding.readerWebview).lastEvaluatedJavascript.orEmpty()

    private fun openSheet(r: ReaderActivity): View {
        r.binding.readerPrefsButton.performClick()
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    /**
     * Throws if no chip has that text, and fails the cast if the group holds any view that is not
     * a Chip.
     */
    private fun chip(sheet: View, group: Int, text: String): Chip {
        val g: ChipGroup = sheet.findViewById(group)
        return (0 until g.childCount).map { g.getChildAt(it) as Chip }.first { it.text == text }
    }

    /**
     * Collects every match depth-first, including v itself, in child order; saveTheme relies on
     * that order for its fields.
     */
    private fun <T : View> all(v: View, type: Class<T>): List<T> = when {
        type.isInstance(v) -> listOf(type.cast(v)!!)
        v is ViewGroup -> (0 until v.childCount).flatMap { all(v.getChildAt(it), type) }
        else -> emptyList()
    }

    private fun settings() = runBlocking { rule.app.api.pocket.getSettings() }.data!!

    /**
     * Sends the value under readerPrefs and its time under the key "readerPrefs.<key>" in the
     * second object, then returns the settings the server ends up with.
     */
    private fun patch(key: String, value: String, at: Long) = runBlocking {
        rule.app.api.pocket.patchSettings(PatchSettingsRequest(
            buildJsonObject { put("readerPrefs", buildJsonObject { put(key, value) }) },
            buildJsonObject { put("readerPrefs.$key", at) },
        ))
    }.data!!

    @Test fun choicesChangeThePageAtOnceAreKeptAndSentAndTheServersNewerOnesTakenAtOpen() {
        val r = openReader()
        val sheet = openSheet(r)
        chip(sheet, R.id.group_theme, "Sepia").performClick()
        // Picking a theme recolours the top bar with that theme's surface colour at once.
        assertEquals(PocketTheme.THEMES.getValue("sepia").surface, (r.binding.readerTopBar.background as ColorDrawable).color)
        chip(sheet, R.id.group_size, "XL").performClick()
        chip(sheet, R.id.group_leading, "Wide").performClick()
        chip(sheet, R.id.group_width, "Narrow").performClick()
        // The chosen chip stays checked when tapped again.
        assertTrue(chip(sheet, R.id.group_width, "Narrow").apply { performClick() }.isChecked)
        chip(sheet, R.id.group_align, "Justify").performClick()
        chip(sheet, R.id.group_dropcap, "On").performClick()
        // The System chip opens a popup of fonts, and Lora is picked from it by title.
        chip(sheet, R.id.group_font, "System").performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick((0 until menu.menu.size()).map { menu.menu.getItem(it) }.first { it.title == "Lora" })
        // Each pair becomes a JSON fragment such as "size":"xl" and is looked for in the last
        // script sent to the page.
        for (attr in listOf("theme\":\"sepia", "size\":\"xl", "leading\":\"wide", "width\":\"narrow", "align\":\"justify", "dropcap\":\"on", "font\":\"lora")) {
            assertTrue(attr, "\"$attr\"" in js(r))
        }
        assertEquals("Lora", chip(sheet, R.id.group_font, "Lora").text)
        assertEquals("lora", ReaderPrefs(r).font)
        // The server having the last choice shows that the choices are sent.
        waitFor { settings()["readerPrefs"]?.jsonObject?.get("dropcap")?.jsonPrimitive?.content == "on" }

        // A time a minute ahead makes the server's value newer than the local one, so the next
        // open takes nord.
        patch("theme", "nord", System.currentTimeMillis() + 60_000)
        val again = openReader()
        // The page script and the chrome's tint go together; other scripts may run after them.
        waitFor {
            ReaderPrefs(again).theme == "nord" &&
                (again.binding.readerTopBar.background as? ColorDrawable)?.color == PocketTheme.resolve(ReaderPrefs(again)).surface
        }
    }

    @Config(shadows = [ScriptLog::class])
    @Test fun settingsThatArrivedBeforeThePageFinishedLoadingReachIt() {
        patch("theme", "nord", System.currentTimeMillis() + 60_000)
        // Both settings exist before the page loads, so they can only reach the page if they are
        // sent again once loading finishes.
        ReaderPrefs(rule.app).translationLayout = "columns"
        val r = openReader()
        val web = r.binding.readerWebview
        waitFor { ReaderPrefs(r).theme == "nord" && "pocketTrBoot" in js(r) }
        // The log is cleared so that only scripts run after onPageFinished are counted.
        val log = Shadow.extract<ScriptLog>(web).scripts.apply { clear() }

        shadowOf(web).webViewClient.onPageFinished(web, "https://reader.example/")
        assertTrue(log.any { "\"theme\":\"nord\"" in it })
        assertTrue(log.any { "pocketTrBoot" in it && "\"layout\":\"columns\"" in it })
    }

    /**
     * The first field is the name and the second the background; idling the main looper runs the
     * work posted by the save.
     */
    private fun saveTheme(name: String, bg: String) {
        val editor = ShadowDialog.getLatestDialog() as AlertDialog
        val fields = all(editor.window!!.decorView, EditText::class.java)
        fields[0].setText(name)
        fields[1].setText(bg)
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * In the long-press list, item 0 edits the theme and item 1 deletes it.
     */
    private fun longPress(sheet: View, name: String, item: Int) {
        chip(sheet, R.id.group_theme, name).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(null, item, it.getItemIdAtPosition(item)) }
    }

    @Test fun customThemesAreAddedEditedAndDeleted() {
        val r = openReader()
        val sheet = openSheet(r)
        chip(sheet, R.id.group_theme, "New theme").performClick()
        saveTheme("Harbour", "#102030")
        // The first custom theme gets the id custom-0 and becomes the active theme.
        assertEquals("custom-0", ReaderPrefs(r).theme)
        assertTrue("\"theme\":\"custom-0\"" in js(r) && "--bg: #102030;" in js(r))

        longPress(sheet, "Harbour", 0)
        saveTheme("Harbour", "#405060")
        assertTrue("--bg: #405060;" in js(r))
        // The reader's root takes the background as an opaque colour: #405060 becomes 0xFF405060.
        assertEquals(0xFF405060.toInt(), (r.binding.root.background as ColorDrawable).color)
        // An rgb() channel past 255 is taken as 255, as CSS has it.
        longPress(sheet, "Harbour", 0)
        saveTheme("Harbour", "rgb(300, 32, 48)")
        // 300 is clamped to 255 (0xFF), 32 is 0x20 and 48 is 0x30, giving 0xFFFF2030.
        assertEquals(0xFFFF2030.toInt(), (r.binding.root.background as ColorDrawable).color)

        longPress(sheet, "Harbour", 1)
        assertEquals(emptyList<CustomTheme>(), ReaderPrefs(r).customThemes())
        // Deleting the active custom theme leaves no custom themes, and the reader falls back to
        // dark.
        assertTrue("\"theme\":\"dark\"" in js(r))
    }

    @Test fun aFontPickedInThePickerApplies() {
        val r = openReader()
        val sheet = openSheet(r)
        chip(sheet, R.id.group_font, "Samples…").performClick()
        val picker = ShadowDialog.getLatestDialog()
        val list = all(picker.window!!.decorView, WebView::class.java).single()
        // The picker's list shows each font in its own family, with fallback fonts after it.
        assertTrue("font-family:\"Lora\", Georgia, serif" in shadowOf(list).lastLoadDataWithBaseURL.data)
        (shadowOf(list).getJavascriptInterface("AndroidFont") as FontPickerBridge).onPick("lora")
        waitFor { !picker.isShowing }
        assertTrue("\"font\":\"lora\"" in js(r))
        assertEquals("lora", ReaderPrefs(r).font)
        assertEquals("Lora", chip(sheet, R.id.group_font, "Lora").text)
    }

    @Test fun speechReadsAloudMarksTheWordStartsAtATappedWordAndUsesTheChosenVoice() {
        var audio = 0L
        ShadowMediaPlayer.setMediaInfoProvider { ds ->
            audio = rule.app.cacheDir.listFiles()!!.single { DataSource.toDataSource(it.path) == ds }.length()
            ShadowMediaPlayer.MediaInfo(60_000, 0)
        }
        val r = openReader()
        val page = shadowOf(r.binding.readerWebview).getJavascriptInterface("AndroidTts") as ReaderActivity.TtsBridge
        val text = "Keepers lived on the rocks.\n\n  Oil lamps gave way to electric ones."
        page.setText(text)
        page.speakFrom(28) // a tap while speech is off does nothing
        assertEquals(TtsService.State.IDLE, r.tts.state)

        // Pressed again while the audio is on its way (from a server that never answers): speech
        // is given up, which is no failure.
        fun serverAt(url: String) = rule.app.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_SERVER_URL, url).commit()
        // The socket accepts connections but never reads or answers, so the audio request hangs
        // until the second press cancels it.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            serverAt("http://127.0.0.1:${silent.localPort}/")
            r.binding.readerTtsButton.performClick()
            Thread.sleep(100)
            r.binding.readerTtsButton.performClick()
            assertEquals(TtsService.State.IDLE, r.tts.state)
            // The real server is restored before speech is started for real.
            serverAt(rule.server.baseUrl)
        }

        r.binding.readerTtsButton.performClick()
        waitFor { js(r) == "pocketTtsHighlight(0, 0, \"Keepers\")" }
        // A non-zero size means the media player received audio.
        assertTrue(audio > 0)
        // Paused a while, then played on: the word marks follow the speech again.
        r.binding.readerTtsButton.performClick()
        assertEquals(TtsService.State.PAUSED, r.tts.state)
        Thread.sleep(300)
        r.binding.readerTtsButton.performClick()
        assertEquals(TtsService.State.PLAYING, r.tts.state)
        // Moves the main looper's clock forward so the highlight timer passes the first word.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        waitFor { js(r).startsWith("pocketTtsHighlight(0, ") && "Keepers" !in js(r) }

        page.speakFrom(text.indexOf("Oil"))
        // A tap while speech is playing restarts it at the word at that offset.
        waitFor { js(r) == "pocketTtsHighlight(${text.indexOf("Oil")}, 0, \"Oil\")" }

        val sheet = openSheet(r)
        waitFor { sheet.findViewWithTag<View>("pocket-voice-picker") != null }
        all(sheet.findViewWithTag("pocket-voice-picker"), Chip::class.java).first { it.text == "English (Great Britain)" }.performClick()
        // The chip labelled English (Great Britain) stores the voice id gmw/en, and the speech
        // service uses the same id.
        assertEquals("gmw/en", ReaderPrefs(r).voice)
        assertEquals("gmw/en", r.tts.voice())
        r.tts.stop()
        // No toast at all shows that neither the cancelled request nor any later step reported a
        // failure.
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test fun aLateSettingsWriteDoesNotUndoANewerOne() {
        patch("theme", "sepia", 200)
        // The write stamped 100 is older than the stored 200, so sepia stays and the meta time
        // remains 200.
        val kept = patch("theme", "nord", 100)
        assertEquals("sepia", kept["readerPrefs"]!!.jsonObject["theme"]!!.jsonPrimitive.content)
        assertEquals(JsonPrimitive(200), (kept["_meta"] as JsonObject)["readerPrefs.theme"])
        // A write with an equal time is accepted, so on a tie the later write wins.
        assertEquals("nord", patch("theme", "nord", 200)["readerPrefs"]!!.jsonObject["theme"]!!.jsonPrimitive.content)
    }
}

/** The web view's shadow keeping every script run on the page, not only the last. */
@Implements(WebView::class)
class ScriptLog : ShadowWebView() {
    /**
     * Holds scripts in the order they were run.
     */
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Calling super keeps the shadow's last-script tracking and callback working for the other
        // helpers.
        super.evaluateJavascript(script, callback)
    }
}
