/*
 * Exercises the dialogs LibraryActivity opens for collections, adding an article to a collection,
 * the saved word list, device storage and offline dictionaries. State is prepared through the
 * app's API client or the server store. A button then opens a dialog, and next() waits for each
 * follow-up dialog while being passed the one before, so the old dialog is never mistaken for the
 * new. Helpers walk a dialog's view tree to read labels, list items and per-row buttons, and
 * outcomes are checked against the server or the app's offline store.
 */
package app.welmevo.pocket.ui.library

import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.welmevo.pocket.R
import app.welmevo.pocket.ServerRule
import app.welmevo.pocket.data.api.AddCollectionItemRequest
import app.welmevo.pocket.data.api.Article
import app.welmevo.pocket.data.api.CreateCollectionRequest
import app.welmevo.pocket.data.api.LookupResponse
import app.welmevo.pocket.data.api.SaveLexiconRequest
import app.welmevo.pocket.waitFor
import com.android.internal.view.menu.MenuBuilder
import java.io.File
import kotlinx.coroutines.runBlocking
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import pocketserver.Article as Saved

@Config(qualifiers = "w400dp-h1600dp")
@RunWith(RobolectricTestRunner::class)
class LibraryDialogsTest {
    @get:Rule val rule = ServerRule()

    @Before fun signIn() = rule.signIn()

    /**
     * A getter, so each use goes through the current app's API client.
     */
    private val api get() = rule.app.api.pocket

    /**
     * Returns the new article's id. The URL is built from the title, so titles within a test must
     * differ.
     */
    private fun seed(title: String): String {
        val store = rule.server.store
        return store.putArticle("reader", Saved(id = store.newArticleId(), url = "https://example.com/$title", title = title,
            createdAt = store.now())).id
    }

    /** Creates collection [name] on the server holding [articleIds]; returns its id. */
    private fun collection(name: String, vararg articleIds: String): String = runBlocking {
        // Creating a collection hands back no id here, so it is looked up by name afterwards; the
        // responses are closed unread.
        api.createCollection(CreateCollectionRequest(name)).close()
        val id = api.listCollections().collections.first { it.name == name }.id
        articleIds.forEach { api.addCollectionItem(id, AddCollectionItemRequest(it)).close() }
        id
    }

    private fun start(): LibraryActivity = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()

    /** Waits for a dialog other than [old] to show and satisfy [ready]. */
    private fun next(old: Dialog?, ready: (Dialog) -> Boolean = { true }): Dialog {
        // The identity check against old, plus isShowing, keeps a dismissed or previous dialog
        // from passing. ready lets callers wait for content that loads after the dialog appears.
        waitFor { ShadowDialog.getLatestDialog().let { it != null && it !== old && it.isShowing && ready(it) } }
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Flattens a view tree depth-first, parent before children.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The texts of a dialog's labels (not its buttons). */
    private fun texts(d: Dialog) = views(d.window!!.decorView).filter { it is TextView && it !is Button && it.isShown }.map { (it as TextView).text.toString() }

    /**
     * Each adapter item is turned into text with toString, giving labels such as "Reading (1)".
     */
    private fun items(d: Dialog) = (d as AlertDialog).listView.let { l -> (0 until l.adapter.count).map { l.adapter.getItem(it).toString() } }

    /**
     * Handles both AppCompat and framework alert dialogs; the second cast throws if the dialog is
     * neither.
     */
    private fun button(d: Dialog, which: Int) = ((d as? AlertDialog)?.getButton(which) ?: (d as android.app.AlertDialog).getButton(which))

    /** The button [label] in the row whose label starts with [row]. */
    private fun rowButton(d: Dialog, row: String, label: String): Button? =
        (views(d.window!!.decorView).firstOrNull { it is TextView && it.text.startsWith(row) }?.parent as? ViewGroup)
            ?.let { views(it) }?.firstOrNull { it is Button && it.text == label } as Button?

    private fun clickItem(d: Dialog, i: Int) = (d as AlertDialog).listView.performItemClick(null, i, i.toLong())

    /** Types [text] into a name prompt and saves it. */
    private fun answer(d: Dialog, text: String) {
        // single() fails unless the prompt holds exactly one text field.
        views(d.window!!.decorView).filterIsInstance<EditText>().single().setText(text)
        button(d, DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test fun collectionsListWithCountsAndNewRenameDelete() {
        collection("Reading", seed("Essay"))
        val a = start()
        a.binding.libraryCollections.performClick()
        // The first list shows each collection with its article count in brackets.
        var d = next(null)
        assertEquals(listOf("Reading (1)"), items(d))

        // The positive button asks for a new collection's name.
        button(d, DialogInterface.BUTTON_POSITIVE).performClick()
        d = next(d)
        // The spaces around the name are trimmed, so the item reads "Later (0)".
        answer(d, "  Later ")
        // Creation is asynchronous, so the test waits until the reopened list holds both
        // collections.
        d = next(d) { items(it).size == 2 }
        assertEquals(setOf("Reading (1)", "Later (0)"), items(d).toSet())

        // Tapping a collection opens an action list with Rename and Delete.
        clickItem(d, items(d).indexOf("Later (0)"))
        d = next(d)
        clickItem(d, 0) // Rename
        d = next(d)
        // The rename prompt is filled in with the current name.
        assertEquals("Later", views(d.window!!.decorView).filterIsInstance<EditText>().single().text.toString())
        answer(d, "Soon")
        d = next(d) { "Soon (0)" in items(it) }

        clickItem(d, items(d).indexOf("Soon (0)"))
        d = next(d)
        clickItem(d, 1) // Delete
        d = next(d)
        // Deletion waits for this confirmation before the list is shown again.
        button(d, DialogInterface.BUTTON_POSITIVE).performClick()
        d = next(d)
        assertEquals(listOf("Reading (1)"), items(d))
        // The server agrees with the dialog, so the deletion reached it.
        assertEquals(listOf("Reading"), runBlocking { api.listCollections().collections.map { it.name } })
    }

    @Test fun addToCollectionTicksWhereTheArticleIsAndUpdatesTheServer() {
        val essay = seed("Essay")
        val inIt = collection("Mine", essay)
        val other = collection("Other")
        val a = start()
        waitFor { a.binding.libraryRecycler.findViewById<View?>(R.id.article_title) != null }
        (a.binding.libraryRecycler.findViewById<View>(R.id.article_title).parent as View).performLongClick()
        // The cast to MenuBuilder gives access to performItemAction for the chosen item.
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu as MenuBuilder
        menu.performItemAction((0 until menu.size()).map { menu.getItem(it) }.first { it.title == "Add to collection…" }, 0)

        val d = next(null) as AlertDialog
        val list: ListView = d.listView
        // The items follow collection order, Mine then Other, and only Mine is ticked because it
        // already holds the essay.
        assertEquals(listOf(true, false), listOf(list.isItemChecked(0), list.isItemChecked(1)))
        // Each tap toggles membership: Other gains the essay and Mine loses it, both on the
        // server.
        clickItem(d, 1)
        clickItem(d, 0)
        fun has(id: String) = runBlocking { api.collectionItems(id).articles.map { it.id } }
        waitFor { has(other) == listOf(essay) && has(inIt).isEmpty() }
    }

    @Test fun wordListShowsServerThenCachedAndDeletesOnlineAndQueued() {
        runBlocking {
            // One translation entry and one definition entry, which the dialog shows in different
            // label formats.
            api.saveLexicon(SaveLexiconRequest("casa", "translate", data = LookupResponse(headword = "casa", translation = "house"))).close()
            api.saveLexicon(SaveLexiconRequest("run", "define", data = LookupResponse(partOfSpeech = "verb", senses = listOf("To move fast.")))).close()
        }
        val a = start()
        a.binding.libraryLexicon.performClick()
        // A definition row reads term, part of speech, then the first sense on the next line; a
        // translation row reads term, then translation.
        var d = next(null) { "run (verb)\nTo move fast." in texts(it) }
        assertTrue("casa\nhouse" in texts(d))

        rowButton(d, "run", "Delete")!!.performClick()
        waitFor { "run (verb)\nTo move fast." !in texts(d) }
        // Online, the delete reaches the server at once.
        assertEquals(listOf("casa"), runBlocking { api.listLexicon().entries.map { it.term } })

        // Offline: the cached list shows, and a delete waits in the outbox.
        d.dismiss()
        // The reopened dialog can only show the list cached by the online visit before.
        rule.server.stop()
        a.binding.libraryLexicon.performClick()
        d = next(d) { "casa\nhouse" in texts(it) }
        rowButton(d, "casa", "Delete")!!.performClick()
        waitFor { "No saved words yet." in texts(d) }
        // With the server gone, the delete is queued as exactly one outbox entry.
        assertEquals(1, rule.app.offline.outboxSize())
    }

    @Test fun storageShowsUsageSetsTheWindowAndRemovesAll() {
        val id = seed("Kept")
        // A pinned cached article with a snapshot counts as downloaded, so its row shows the
        // offline badge.
        rule.app.offline.cacheArticle(Article(id = id, url = "https://example.com/Kept", title = "Kept"), pinned = true)
        rule.app.offline.cacheSnapshot(id, "<p>Kept</p>")
        val a = start()
        fun badge() = a.binding.libraryRecycler.findViewById<View?>(R.id.article_offline)?.visibility
        waitFor { badge() == View.VISIBLE }

        a.binding.libraryStorage.performClick()
        var d = next(null)
        // The article is tiny, so usage rounds to "~0.0 MB"; the auto-cache window starts at 30
        // days.
        assertTrue(texts(d).any { it.startsWith("1 article(s) cached, 1 pinned\n~0.0 MB on device\nAuto-cache window: 30 days") })
        // The neutral button opens the window choices, and the second choice is 7 days.
        button(d, DialogInterface.BUTTON_NEUTRAL).performClick()
        d = next(d)
        clickItem(d, 1)
        // The new window is stored as soon as it is picked.
        assertEquals(7, rule.app.offline.cacheWindowDays)

        a.binding.libraryStorage.performClick()
        d = next(d)
        assertTrue(texts(d).any { it.endsWith("Auto-cache window: 7 days") })
        // The negative button removes every cached article, which hides the badge and empties both
        // offline listings.
        button(d, DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor { badge() == View.GONE }
        assertEquals(0, rule.app.offline.listCached().size)
        assertEquals(emptySet<String>(), rule.app.offline.downloadedIds())
    }

    @Test fun dictionaryDownloadsWithProgressUpdatesAndRemoves() {
        val a = start()
        a.binding.libraryStorage.performClick()
        // Waits until the dictionary rows have loaded and English offers Download.
        var d = next(null) { rowButton(it, "English definitions", "Download") != null }
        assertTrue(rowButton(d, "Spanish", "Download") != null && rowButton(d, "French", "Download") != null)
        // The English status label is found by its tag, "status-en".
        fun status() = views(d.window!!.decorView).firstOrNull { it.tag == "status-en" }?.let { (it as TextView).text.toString() }

        // Task by task, so the progress shown between shards is seen.
        rowButton(d, "English definitions", "Download")!!.performClick()
        // Runs the main looper one task at a time so every status text between shards is recorded;
        // waiting on the end state alone could skip them. Sleeping while idle gives background
        // work time to post, and the loop gives up after 10 seconds.
        val seen = mutableListOf<String>()
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10_000
        while (status()?.contains("On this device") != true) {
            check(System.currentTimeMillis() < end) { "timed out" }
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
            status()?.let { seen += it }
        }
        // The recorded statuses become the failure message if 100% was never seen.
        assertTrue(seen.toString(), seen.any { it.endsWith("Downloading… 100%") })
        // Looking up "houses" returns the noun entry, so definitions are found from the plural.
        val house = rule.app.dicts.define("houses")!!
        assertEquals("noun", house.partOfSpeech)
        assertEquals("A building that people live in.", house.senses.first())

        // An older install on the device offers Update.
        val installed = File(rule.app.filesDir, "offline/dicts/installed.json")
        // Swapping the stored version for "old" makes the installed pack look out of date, so the
        // row offers Update.
        val version = rule.app.dicts.installed().getValue("en").version
        installed.writeText(installed.readText().replace(version, "old"))
        d.dismiss()
        a.binding.libraryStorage.performClick()
        d = next(d) { rowButton(it, "English definitions", "Update") != null }
        rowButton(d, "English definitions", "Update")!!.performClick()
        // The update is done once the installed version matches the server's again and the row
        // offers Remove.
        waitFor { rule.app.dicts.installed()["en"]?.version == version && rowButton(d, "English definitions", "Remove") != null }

        rowButton(d, "English definitions", "Remove")!!.performClick()
        // After removal the status ends in " download" again and lookups return nothing.
        waitFor { status()?.endsWith(" download") == true }
        assertNull(rule.app.dicts.define("house"))
    }

    @Test fun aLanguagePackTranslatesBothWaysAccentsIncluded() {
        val a = start()
        a.binding.libraryStorage.performClick()
        val d = next(null) { rowButton(it, "Spanish", "Download") != null }
        rowButton(d, "Spanish", "Download")!!.performClick()
        waitFor { rowButton(d, "Spanish", "Remove") != null }
        // The Spanish pack works both ways: an accented Spanish plural finds "tree", and an
        // English plural finds several Spanish translations joined by " · ".
        assertEquals("tree", rule.app.dicts.translate("árboles", "English")?.translation)
        assertEquals("casa · alojar", rule.app.dicts.translate("houses", "Spanish")?.translation)
    }
}
