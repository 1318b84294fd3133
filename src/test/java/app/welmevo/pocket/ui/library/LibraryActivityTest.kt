/*
 * Drives LibraryActivity under Robolectric against the in-process server that ServerRule provides.
 * Each test seeds articles for the user "reader" straight into the server store, builds a fresh
 * activity with start(), then polls with waitFor until the recycler or header shows the data,
 * because loading is asynchronous. The helpers rows and row read titles back from whichever row
 * layout is bound, list or grid, so the same checks hold in both modes. Later lifecycle steps go
 * through the returned ActivityController, which covers reloads, theme changes and settings that
 * outlive one activity.
 */
package app.welmevo.pocket.ui.library

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.welmevo.pocket.R
import app.welmevo.pocket.ServerRule
import app.welmevo.pocket.ui.login.LoginActivity
import app.welmevo.pocket.ui.reader.ReaderPrefs
import app.welmevo.pocket.ui.theme.PocketTheme
import app.welmevo.pocket.waitFor
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPopupMenu
import pocketserver.Article as Saved

// Tall enough for the header and every row of a test's list.
@Config(qualifiers = "w400dp-h1600dp")
@RunWith(RobolectricTestRunner::class)
class LibraryActivityTest {
    /**
     * Every test and helper below reaches the server, its store and the app through this rule.
     */
    @get:Rule val rule = ServerRule()

    /**
     * Runs before every test, so each activity starts with a session; the sign-out test relies on
     * this to show that clicking clears it.
     */
    @Before fun signIn() = rule.signIn()

    /**
     * Counter behind the default URL in seed, so unnamed seeds get a0, a1 and so on and never
     * share a URL.
     */
    private var n = 0

    private fun seed(title: String, archived: Boolean = false, favorite: Boolean = false, kind: String = "article",
                     cover: String? = null, url: String = "https://example.com/a${n++}") {
        // Writes past the app's API, so an already running activity sees the article only after
        // its next load or refresh. The defaults give an unarchived, non-favorite "article" with
        // no cover.
        val store = rule.server.store
        store.putArticle("reader", Saved(id = store.newArticleId(), url = url, title = title,
            archived = archived, isFavorite = favorite, kind = kind, leadImageUrl = cover, createdAt = store.now()))
    }

    /**
     * setup() runs create, start and resume. The controller is returned rather than the activity
     * so tests can drive later lifecycle steps.
     */
    private fun start(): ActivityController<LibraryActivity> =
        Robolectric.buildActivity(LibraryActivity::class.java).setup()

    /** The titles of the rows the recycler shows, list or grid. */
    private fun rows(a: LibraryActivity): Set<String> {
        // Only attached children are read, which is why the class asks for a tall screen: rows
        // scrolled off would be missed. Children with neither title view drop out through
        // mapNotNull.
        val r = a.binding.libraryRecycler
        return (0 until r.childCount).mapNotNull {
            val row = r.getChildAt(it)
            (row.findViewById<TextView?>(R.id.article_title) ?: row.findViewById<TextView?>(R.id.grid_title))?.text?.toString()
        }.toSet()
    }

    /**
     * Matches list rows only, by article_title, and first throws if no attached row carries the
     * title.
     */
    private fun row(a: LibraryActivity, title: String): View =
        (0 until a.binding.libraryRecycler.childCount).map { a.binding.libraryRecycler.getChildAt(it) }
            .first { it.findViewById<TextView?>(R.id.article_title)?.text == title }

    private fun findText(v: View, text: String): TextView? = when {
        // Depth-first search for a TextView whose whole text equals text; it yields null when
        // nothing in the tree matches.
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findText(v.getChildAt(it), text) }
        else -> null
    }

    @Test fun listsArticlesWithCoversRefreshesOnPullAndShowsEmpty() {
        // The decoded bytes are the PNG body the local server returns as a cover.
        val png = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=")
        // A web host for the cover image.
        val images = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // Port 0 lets the system pick a free port, which seed reads back through
            // images.address.port.
            createContext("/cover.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { o -> o.write(png) } }
            start()
        }
        // The finally block stops the image server even when an assertion fails.
        try {
            val a = start().get()
            // Nothing is seeded yet, so the first load must end on the empty message.
            waitFor { a.header.libraryEmpty.visibility == View.VISIBLE }

            // These seeds land after the first load, so they can appear only through the refresh
            // below.
            seed("Plain")
            seed("Pictured", cover = "http://127.0.0.1:${images.address.port}/cover.png")
            // Untitled, a local file is named by its path, which need not decode.
            seed("", url = "file:///Books/100% Kotlin.epub")
            val swipe = a.binding.librarySwipe
            // The refresh listener is private in SwipeRefreshLayout, so reflection reads mListener
            // and calls onRefresh as a pull gesture would.
            val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            (pull.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
            // The untitled file row is titled by its path with the extension dropped and the
            // percent sign left as it is, not URL-decoded.
            waitFor { rows(a) == setOf("Plain", "Pictured", "/Books/100% Kotlin") }
            assertEquals(View.GONE, a.header.libraryEmpty.visibility)
            // The spinner must be off once the refreshed list is shown.
            assertFalse(swipe.isRefreshing)

            // Coil loads the cover; a row without one hides its thumbnail.
            waitFor { row(a, "Pictured").findViewById<ImageView>(R.id.article_thumb).drawable != null }
            // A row with no cover URL hides its thumbnail rather than leaving an empty slot.
            assertEquals(View.GONE, row(a, "Plain").findViewById<View>(R.id.article_thumb).visibility)
        } finally {
            images.stop(0)
        }
    }

    @Test fun showsTheCachedListWhenTheServerIsUnreachable() {
        seed("Kept")
        val online = start().get()
        waitFor { rows(online) == setOf("Kept") }

        // With the server down the second activity's fetch fails, so the row can only come from
        // the copy the first activity kept on the device.
        rule.server.stop()
        val offline = start().get()
        waitFor { rows(offline) == setOf("Kept") }
        // A tab never loaded has no copy: its empty message, not the Inbox rows.
        offline.header.filterFavorites.performClick()
        waitFor { offline.header.libraryEmpty.visibility == View.VISIBLE && rows(offline).isEmpty() }
    }

    /**
     * The notes button creates a note on the server and opens another screen; waiting for that
     * start ensures the note exists before the return.
     */
    @Test fun reloadsOnReturnFromAnotherScreen() {
        val controller = start()
        val a = controller.get()
        waitFor { a.header.libraryEmpty.visibility == View.VISIBLE }
        a.binding.libraryNotes.performClick()
        waitFor { shadowOf(a).peekNextStartedActivity() != null }

        // Restart and resume stand in for coming back to the library, which must reload and show
        // the new note.
        controller.pause().stop().restart().resume()
        waitFor { rows(a) == setOf("Untitled note") }
    }

    @Test fun filtersByInboxArchiveFavoritesAndType() {
        seed("Fresh")
        seed("Done", archived = true)
        seed("Loved", favorite = true)
        seed("Book", kind = "pdf")
        val a = start().get()
        // Inbox leaves out only the archived article: favorites and non-article kinds stay in it.
        waitFor { rows(a) == setOf("Fresh", "Loved", "Book") }

        a.header.filterArchived.performClick()
        waitFor { rows(a) == setOf("Done") }
        a.header.filterFavorites.performClick()
        waitFor { rows(a) == setOf("Loved") }
        a.header.filterInbox.performClick()
        waitFor { rows(a) == setOf("Fresh", "Loved", "Book") }

        a.header.filterType.performClick()
        // The type filter opens a PopupMenu. ShadowPopupMenu hands back the latest one, and the
        // Books item is picked by its title.
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        val books = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == "Books" }
        menu.performIdentifierAction(books.itemId, 0)
        waitFor { rows(a) == setOf("Book") }
        // The filter button's label changes to the chosen type followed by a down marker.
        assertEquals("Books ▾", a.header.filterType.text.toString())
    }

    @Test fun searchListsMatchesAndClearRestores() {
        seed("Kotlin coroutines")
        seed("Gardening")
        val a = start().get()
        waitFor { rows(a).size == 2 }

        // Leading and trailing spaces are typed on purpose: the query is trimmed, and the
        // lowercase "kotlin" still matches "Kotlin coroutines".
        a.header.librarySearchInput.setText("  kotlin ")
        // Advances the main looper by 200 ms so work posted with a delay, such as a search after
        // typing, gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        waitFor { rows(a) == setOf("Kotlin coroutines") }
        assertEquals("kotlin", a.currentQuery)

        // Clearing restores both rows, so an empty query lists everything again.
        a.header.librarySearchClear.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        waitFor { rows(a).size == 2 }
    }

    @Test fun headerShowsServerCounts() {
        seed("A")
        seed("B", favorite = true)
        seed("C", archived = true)
        val a = start().get()
        // Seeds A and B are unarchived and C is archived, giving "2 inbox · 1 archived"; B is the
        // one favorite, counted alongside its inbox entry.
        waitFor { a.header.libraryCount.text.toString() == "2 inbox · 1 archived · 1 ★" }
    }

    @Test fun gridToggleAndSizesAreKeptForTheNextStart() {
        seed("Tile")
        val a = start().get()
        waitFor { rows(a) == setOf("Tile") }
        // The recycler uses a GridLayoutManager even in list mode, and the size buttons stay
        // hidden until grid mode is on.
        val lm = a.binding.libraryRecycler.layoutManager as GridLayoutManager
        assertEquals(View.GONE, a.header.sizeS.visibility)

        // Switching to grid starts at 3 columns; the S size raises it to 4.
        a.header.libraryViewToggle.performClick()
        waitFor { a.binding.libraryRecycler.findViewById<View?>(R.id.grid_title) != null }
        assertEquals(3, lm.spanCount)
        a.header.sizeS.performClick()
        assertEquals(4, lm.spanCount)
        // The header (after the home widgets) spans the grid; a tile takes one column.
        val header = lm.getPosition(a.header.root)
        assertEquals(listOf(4, 1), listOf(lm.spanSizeLookup.getSpanSize(header), lm.spanSizeLookup.getSpanSize(header + 1)))

        // A second activity starts in grid mode with 4 columns, so both choices outlive the first
        // activity.
        val again = start().get()
        assertEquals("grid", again.adapter.mode)
        assertEquals(4, (again.binding.libraryRecycler.layoutManager as GridLayoutManager).spanCount)
    }

    @Test fun followsTheReaderTheme() {
        seed("Styled")
        // The theme is set through ReaderPrefs before start, so the library takes its colours from
        // the reader's theme setting.
        ReaderPrefs(rule.app).theme = "sepia"
        val controller = start()
        val a = controller.get()
        waitFor { rows(a) == setOf("Styled") }
        val sepia = PocketTheme.THEMES.getValue("sepia")
        assertEquals(sepia.bg, (a.binding.root.background as ColorDrawable).color)
        assertEquals(sepia.text, row(a, "Styled").findViewById<TextView>(R.id.article_title).currentTextColor)
        assertEquals(sepia.link, a.header.filterInbox.currentTextColor)

        ReaderPrefs(rule.app).theme = "nord"
        // A pause and resume is enough for a changed theme to be applied to the live activity.
        controller.pause().resume()
        waitFor { (a.binding.root.background as ColorDrawable).color == PocketTheme.THEMES.getValue("nord").bg }
    }

    @Test fun showsVersionAndOffersANewerOne() {
        val current = start().get()
        // With no newer APK on the server, only the installed version name is shown.
        waitFor { current.binding.libraryVersion.text.toString() == "v0.101.0" }

        // A higher version code than the installed one makes the app offer an update, shown as an
        // arrow to the new name.
        rule.server.apkVersionCode = 999
        rule.server.apkVersionName = "9.9.9"
        val a = start().get()
        waitFor { a.binding.libraryVersion.text.toString() == "v0.101.0 → v9.9.9" }
        assertNotNull(findText(a.window.decorView, "Update available: v9.9.9"))
    }

    @Test fun signOutClearsTheSessionAndOpensLogin() {
        val a = start().get()
        a.binding.librarySignOut.performClick()
        // Sign-out is checked without waitFor, so clearing the session happens inside the click.
        assertFalse(rule.app.auth.isSignedIn)
        val next = shadowOf(a).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // Both flags are required, so login starts a new task and the library is cleared from the
        // back stack.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
            next.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }
}
