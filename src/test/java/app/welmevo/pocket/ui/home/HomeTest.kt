/*
 * Checks the home widgets that sit above the library list in LibraryActivity, running a real
 * activity under Robolectric against the test server held by ServerRule. Articles and highlights
 * are seeded straight into the server's store or through the app's API. A layout is pushed to the
 * server's settings with serverLayout, and only then is the activity started, so it loads that
 * layout. Rows are found by adapter position: each shown widget takes one position and the library
 * header follows the last of them, so headerAt doubles as a count of widgets shown. Assertions
 * poll with waitFor, since loading, dialogs and syncing finish asynchronously.
 */
package app.welmevo.pocket.ui.home

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.welmevo.pocket.R
import app.welmevo.pocket.ServerRule
import app.welmevo.pocket.data.api.CreateHighlightRequest
import app.welmevo.pocket.data.api.AddCollectionItemRequest
import app.welmevo.pocket.data.api.CreateCollectionRequest
import app.welmevo.pocket.data.api.LookupResponse
import app.welmevo.pocket.data.api.PatchSettingsRequest
import app.welmevo.pocket.data.api.SaveLexiconRequest
import app.welmevo.pocket.ui.library.LibraryActivity
import app.welmevo.pocket.waitFor
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import pocketserver.Article as Saved

// Tall enough for every widget of a layout at once.
@Config(qualifiers = "w400dp-h4000dp")
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Supplies the app and the server that every helper below reaches through rule.app and
     * rule.server.
     */
    @get:Rule val rule = ServerRule()

    @Before fun signIn() = rule.signIn()

    /**
     * These are getters, so the API and the store are looked up on each use rather than when the
     * test class is built.
     */
    private val api get() = rule.app.api.pocket
    private val store get() = rule.server.store

    private fun seed(title: String, kind: String = "article", progress: Double? = null, favorite: Boolean = false): String =
        store.putArticle("reader", Saved(id = store.newArticleId(), url = "https://example.com/$title", title = title, kind = kind,
            readingProgress = progress, isFavorite = favorite, createdAt = store.now())).id

    /**
     * Goes through the app's API client rather than the store, and blocks until the server
     * answers.
     */
    private fun highlight(text: String, articleId: String) =
        runBlocking { api.createHighlight(articleId, CreateHighlightRequest(text = text)) }

    /**
     * Uses the type as the uid too, so a layout built from it can hold each type only once. For
     * example, w("greeting", "name" to JsonPrimitive("Ann")) gives a greeting widget whose opts
     * are {"name":"Ann"}.
     */
    private fun w(type: String, vararg opts: Pair<String, JsonElement>) = HomeWidget(type, type, opts = JsonObject(mapOf(*opts)))

    /** Puts [widgets] on the server as a home layout newer than any on the device. */
    private fun serverLayout(vararg widgets: HomeWidget) = runBlocking {
        // Each widget is written with uid, type and opts only, and updatedAt is the current time
        // from HomeConfig.nowIso.
        val home = buildJsonObject {
            put("updatedAt", HomeConfig.nowIso())
            put("widgets", JsonArray(widgets.map { buildJsonObject { put("uid", it.uid); put("type", it.type); put("opts", it.opts) } }))
        }
        // The second object maps "home" to the current epoch milliseconds, alongside the data
        // itself.
        api.patchSettings(PatchSettingsRequest(buildJsonObject { put("home", home) },
            buildJsonObject { put("home", System.currentTimeMillis()) }))
    }

    /**
     * setup() takes the activity through create, start and resume, so each call gives a freshly
     * loaded screen that reads the layout anew.
     */
    private fun start(): LibraryActivity = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()

    private fun recycler(a: LibraryActivity) = a.binding.libraryRecycler

    /** The recycler position of the library header: the number of widgets above it. */
    private fun headerAt(a: LibraryActivity) = a.header.root.takeIf { it.parent != null }?.let { recycler(a).getChildAdapterPosition(it) }

    /**
     * Null while no view is bound to the position, for instance before the first layout pass or
     * when the position lies off screen.
     */
    private fun rowOrNull(a: LibraryActivity, position: Int): View? = recycler(a).findViewHolderForAdapterPosition(position)?.itemView

    /** The row at [position], once a layout pass has placed it. */
    private fun row(a: LibraryActivity, position: Int): View {
        // Polls until a layout pass has bound a view to the position.
        waitFor { rowOrNull(a, position) != null }
        return rowOrNull(a, position)!!
    }

    /**
     * Flattens a view tree depth first, parent before children, and includes v itself.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Only shown TextViews that aren't Buttons count, so button labels stay out, and so do
     * CheckBoxes, which extend Button. A quote row reads as "“Less is more”|Halfway", which is why
     * the patterns below escape the bar.
     */
    private fun texts(v: View) = views(v).filter { it is TextView && it !is Button && it.isShown }.joinToString("|") { (it as TextView).text }

    /**
     * Waits for a showing dialog that passes ready and isn't old, compared by identity. Passing
     * the previous dialog keeps a still-showing earlier one from matching, and ready lets a caller
     * wait for content that fills in after the dialog opens.
     */
    private fun next(old: Dialog?, ready: (Dialog) -> Boolean): Dialog {
        waitFor { ShadowDialog.getLatestDialog().let { it != null && it !== old && it.isShowing && ready(it) } }
        return ShadowDialog.getLatestDialog()
    }

    /** The texts of the row at [position], empty while it isn't laid out. */
    private fun textAt(a: LibraryActivity, position: Int) = rowOrNull(a, position)?.let(::texts).orEmpty()

    /**
     * Reads every shown text inside the dialog's window.
     */
    private fun dialogText(d: Dialog) = texts(d.window!!.decorView)

    /**
     * Builds a new HomeConfig on each call, so the result reflects what the app has stored at that
     * moment.
     */
    private fun layout() = HomeConfig(rule.app).layout.widgets

    @Test fun defaultLayoutAboveTheListAndEachWidgetTypeShowsItsData() {
        var a = start()
        // The default layout puts three widgets above the library, so the header sits at position
        // 3. With no highlights yet, the quote row at 2 shows its prompt.
        waitFor { headerAt(a) == 3 && "Highlight something while you read" in textAt(a, 2) }
        assertEquals(listOf("clock", "continue", "quote", "library"), layout().map { it.type })

        // Seeds one item for each kind of data the widgets below draw on: an article in progress,
        // a favourite, an article pinned through a collection, a note, a highlight and a lexicon
        // word.
        val halfway = seed("Halfway", progress = 0.5)
        seed("Starred", favorite = true)
        val pinned = seed("Pinned one")
        seed("Shopping list", kind = "note")
        highlight("Less is more", halfway)
        runBlocking {
            api.createCollection(CreateCollectionRequest("Reading")).close()
            api.addCollectionItem(api.listCollections().collections.single().id, AddCollectionItemRequest(pinned)).close()
            api.saveLexicon(SaveLexiconRequest("casa", "translate", data = LookupResponse(headword = "casa", translation = "house"))).close()
        }
        // Each widget is paired with a pattern its row must contain. Stats expects 4 in the inbox
        // (the three articles plus the note), 0 archived, 1 favourite and 1 highlight.
        val expected = listOf(
            w("clock") to "\\d:\\d\\d",
            w("greeting", "name" to JsonPrimitive("Ann")) to "Good \\w+, Ann",
            w("intention", "text" to JsonPrimitive("Read one thing well")) to "Read one thing well",
            w("divider", "label" to JsonPrimitive("Later")) to "Later",
            w("continue", "show" to JsonPrimitive("all")) to "Halfway",
            w("shelf") to "Starred",
            w("pinned", "ids" to JsonArray(listOf(JsonPrimitive(pinned)))) to "Pinned one",
            w("notes") to "Shopping list",
            w("quote") to "“Less is more”\\|Halfway",
            w("highlights") to "Less is more\\|Halfway · ",
            w("stats") to "4\\|Inbox\\|0\\|Archive\\|1\\|Favourites\\|1\\|Highlights",
            w("collections") to "Reading  1",
            w("lexicon") to "casa",
            w("quick") to "Save a link\\|Upload\\|New note",
        )
        // library comes last, so the header lands at expected.size, which is 14, once every widget
        // row is placed.
        serverLayout(*expected.map { it.first }.toTypedArray(), w("library"))
        // A new activity is needed for the pushed layout to be read.
        a = start()
        waitFor {
            // Widget i is checked at row i.
            headerAt(a) == expected.size &&
                expected.indices.all { i -> Regex(expected[i].second).containsMatchIn(textAt(a, i)) }
        }
    }

    /**
     * The archived article must not reach the inbox shelf. The note created 130 minutes ago shows
     * as "2h ago", with the extra 10 minutes dropped.
     */
    @Test fun inboxShelfSkipsArchivedAndNotesShowTheirAge() {
        seed("Unread")
        store.putArticle("reader", Saved(id = store.newArticleId(), url = "https://example.com/filed", title = "Filed",
            archived = true, createdAt = store.now()))
        store.putArticle("reader", Saved(id = store.newArticleId(), url = "note:n1", title = "Old note", kind = "note",
            createdAt = store.now().minus(Duration.ofMinutes(130))))
        serverLayout(w("shelf", "source" to JsonPrimitive("inbox")), w("notes"), w("library"))
        val a = start()
        waitFor { headerAt(a) == 2 && "Unread" in textAt(a, 0) && "Old note" in textAt(a, 1) }
        assertFalse("Filed" in textAt(a, 0))
        assertTrue(textAt(a, 1), "Old note|2h ago" in textAt(a, 1))
    }

    /**
     * Walks one customizing session through every kind of edit, then checks both the device's
     * layout and the copy synced to the server.
     */
    @Test fun customizeMovesHidesRemovesResetsAddsSetsOptionsPicksKeepsAndSyncs() {
        seed("Essay")
        val a = start()
        // Rows then leave at once, with no removal animation to wait for.
        recycler(a).itemAnimator = null
        waitFor { headerAt(a) == 3 }
        a.binding.libraryCustomize.performClick()
        // Customize mode is on once the footer's add button is in the list and the header view has
        // been detached.
        waitFor { recycler(a).findViewById<View?>(R.id.footer_add) != null && a.header.root.parent == null }
        fun tap(position: Int, id: Int) = row(a, position).findViewById<View>(id).performClick()
        // Hidden widgets stay in the layout; this helper marks them with " (hidden)".
        fun types() = layout().map { it.type + if (it.on) "" else " (hidden)" }
        // Reads the layout back from the server's settings. Each widget there must carry a boolean
        // "on", or the !! throws.
        fun serverTypes() = (runBlocking { api.getSettings().data }?.get("home")?.jsonObject?.get("widgets") as? JsonArray)
            ?.map { it.jsonObject.let { w -> w.getValue("type").jsonPrimitive.content + if (w["on"]!!.jsonPrimitive.boolean) "" else " (hidden)" } }

        // Moving the first widget down swaps it with the second.
        tap(0, R.id.hw_move_down)
        assertEquals(listOf("continue", "clock", "quote", "library"), types())
        // Reset restores the default order.
        recycler(a).findViewById<View>(R.id.footer_reset).performClick()
        assertEquals(listOf("clock", "continue", "quote", "library"), types())
        // Tapping position 2 hides quote. Removing clock at 0 asks for confirmation, and only the
        // positive button applies the removal.
        tap(2, R.id.hw_visibility)
        tap(0, R.id.hw_remove)
        var d = next(null) { true }
        (d as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Clock is gone, while quote stays in place, only hidden.
        waitFor { types() == listOf("continue", "quote (hidden)", "library") }

        // Each add opens a fresh catalogue dialog, so next waits for one other than d. The view
        // clicked is the one two levels above the matching name label.
        fun add(name: String) {
            recycler(a).findViewById<View>(R.id.footer_add).performClick()
            d = next(d) { it.findViewById<View?>(R.id.catalogue_container) != null }
            (views(d.window!!.decorView).first { it.id == R.id.cat_name && (it as TextView).text == name }.parent.parent as View).performClick()
        }
        // New widgets are placed after library: Greeting lands at 3, and Pinned later at 4.
        add("Greeting")
        tap(3, R.id.hw_options)
        d = next(d) { it.findViewById<View?>(R.id.options_container) != null }
        // The editor's done action commits the name before the dialog is dismissed.
        views(d.window!!.decorView).filterIsInstance<EditText>().first().apply { setText("Ann") }.onEditorAction(EditorInfo.IME_ACTION_DONE)
        d.dismiss()
        waitFor { "Good \\w+, Ann".toRegex().containsMatchIn(textAt(a, 3)) }

        add("Pinned")
        tap(4, R.id.hw_action)
        d = next(d) { it.findViewById<View?>(R.id.pick_heading) != null }
        // The picker fills its list asynchronously, so the Essay check box is waited for before it
        // is ticked.
        waitFor { views(d.window!!.decorView).any { it is CheckBox && it.text == "Essay" } }
        (views(d.window!!.decorView).first { it is CheckBox && it.text == "Essay" } as CheckBox).isChecked = true
        d.findViewById<View>(R.id.pick_done).performClick()
        waitFor { "Essay" in textAt(a, 4) }

        recycler(a).findViewById<View>(R.id.footer_done).performClick()
        // Leaving customize mode puts the header back at 1: continue is the only visible widget
        // above it, since quote is hidden.
        waitFor { headerAt(a) == 1 }
        assertNull(recycler(a).findViewById<View?>(R.id.footer_add))
        val kept = listOf("continue", "quote (hidden)", "library", "greeting", "pinned")
        assertEquals(kept, types())
        assertEquals("Ann", layout()[3].str("name"))
        // The server copy is updated after the local save, so it is polled.
        waitFor { serverTypes() == kept }

        // A server layout with a newer timestamp replaces the local one on the next start.
        serverLayout(w("quote"), w("library"))
        val again = start()
        waitFor { headerAt(again) == 1 && layout().map { it.type } == listOf("quote", "library") }
    }

    @Test fun quickTilesAndHeaderActionsOpenTheirJobs() {
        val first = seed("First")
        highlight("First words", first)
        // The quick widget's opts switch on three extra tiles, each checked in the loop below.
        serverLayout(w("quick", "collections" to JsonPrimitive(true), "lexicon" to JsonPrimitive(true), "settings" to JsonPrimitive(true)),
            w("pinned"), w("quote"), w("library"))
        val a = start()
        waitFor { headerAt(a) == 3 && "“First words”" in textAt(a, 2) }
        // Finds a tile by its label and returns the label's parent, which takes the click.
        fun tile(label: String) = views(row(a, 0)).first { it.id == R.id.tile_label && (it as TextView).text == label }.parent as View

        // Upload is the top bar's job: the tile does what its button does.
        var uploads = 0
        // Swapping in a counting listener on the top bar's button shows what the tile triggers.
        a.binding.libraryUpload.setOnClickListener { uploads++ }
        tile("Upload").performClick()
        assertEquals(1, uploads)
        var d: Dialog? = null
        for ((label, title) in listOf("Collections" to "Collections", "Lexicon" to "Word list", "Storage" to "Offline storage")) {
            tile(label).performClick()
            // The title must appear as a whole bar-separated segment of the new dialog's text, not
            // just inside a longer text.
            d = next(d) { title in dialogText(it).split("|") }
            d.dismiss()
        }

        // The pinned widget's action button opens the article picker.
        row(a, 1).findViewById<Button>(R.id.hw_action).performClick()
        d = next(d) { it.findViewById<View?>(R.id.pick_heading) != null }
        d.dismiss()

        // With the quoted article deleted and a new highlight added, the quote's action must show
        // the new highlight without restarting the activity.
        store.deleteArticle("reader", first)
        highlight("Second words", seed("Second"))
        row(a, 2).findViewById<Button>(R.id.hw_action).performClick()
        waitFor { "“Second words”" in textAt(a, 2) }
    }
}
