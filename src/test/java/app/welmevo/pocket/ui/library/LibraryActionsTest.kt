/*
 * Tests the per-article actions of LibraryActivity: favourite, archive, delete, keep on device,
 * automatic PDF covers and upload. Each is checked against the test server's store and the app's
 * offline store. Articles are seeded directly into the store, the activity is started to load
 * them, and rows are found among the recycler's attached children by their list or grid title.
 * Menu actions are chosen through Robolectric's latest popup menu. Offline cases stop the server
 * and check the outbox, then bring the server back with serverReturns before the writes replay.
 * The PDF and PNG fixtures come from the companion object.
 */
package app.welmevo.pocket.ui.library

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import app.welmevo.pocket.R
import app.welmevo.pocket.ServerRule
import app.welmevo.pocket.data.api.ApiClient
import app.welmevo.pocket.waitFor
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO
import kotlinx.coroutines.job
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import pocketserver.Article as Saved
import pocketserver.Store

/**
 * Tall enough that every seeded row is attached at once, since rows are read from the recycler's
 * children.
 */
@Config(qualifiers = "w400dp-h1600dp")
@RunWith(RobolectricTestRunner::class)
class LibraryActionsTest {
    @get:Rule val rule = ServerRule()

    @Before fun signIn() = rule.signIn()

    private val store get() = rule.server.store
    private val offline get() = rule.app.offline

    /** Saves an article for the signed-in user and returns its id. */
    private fun seed(title: String, kind: String = "article", snapshot: String? = null, file: ByteArray? = null): String {
        // A snapshot is stored under "$id.html", and the article points at it through snapshotKey.
        // A file is stored as application/pdf whatever its bytes, with fileSize taken from its
        // length. Unlike the title-based URLs elsewhere, the URL comes from the id.
        val id = store.newArticleId()
        snapshot?.let { store.putSnapshot("$id.html", it) }
        file?.let { store.putFile(id, Store.StoredFile(it, "application/pdf")) }
        store.putArticle("reader", Saved(id = id, url = "https://example.com/$id", title = title, kind = kind,
            snapshotKey = snapshot?.let { "$id.html" }, fileSize = file?.size?.toLong(), createdAt = store.now()))
        return id
    }

    private fun start(): LibraryActivity = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()

    /**
     * Covers only the attached children, not every adapter item.
     */
    private fun rowsOf(a: LibraryActivity): List<View> =
        (0 until a.binding.libraryRecycler.childCount).map { a.binding.libraryRecycler.getChildAt(it) }

    /**
     * List rows carry article_title and grid rows grid_title; any other row gives null and drops
     * out of rows.
     */
    private fun titleOf(row: View): String? =
        (row.findViewById<TextView?>(R.id.article_title) ?: row.findViewById<TextView?>(R.id.grid_title))?.text?.toString()

    private fun rows(a: LibraryActivity): Set<String> = rowsOf(a).mapNotNull(::titleOf).toSet()

    /**
     * Throws when no attached row has the title.
     */
    private fun row(a: LibraryActivity, title: String): View = rowsOf(a).first { titleOf(it) == title }

    /** Chooses [title] in the menu that a long press opened. */
    private fun pick(title: String) {
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == title }
        // invoke isn't part of the MenuItem interface, so it is reached by reflection; it runs the
        // item's click handling as a real choice would.
        ReflectionHelpers.callInstanceMethod<Boolean>(item, "invoke")
    }

    /** The server comes back on a new port, and the app's setting follows it. */
    private fun serverReturns() {
        rule.server.start()
        // commit writes synchronously, so the next request already goes to the new URL.
        rule.app.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_SERVER_URL, rule.server.baseUrl).commit()
    }

    /**
     * Online, each toggle reaches the server. Offline, the star still shows at once while the
     * write waits in the outbox and the server's copy stays unchanged.
     */
    @Test fun favoriteAndArchiveToggleOnTheServerAndQueueWhenOffline() {
        val one = seed("One")
        val two = seed("Two")
        val a = start()
        waitFor { rows(a) == setOf("One", "Two") }

        row(a, "One").findViewById<View>(R.id.article_favorite).performClick()
        waitFor { store.article("reader", one)!!.isFavorite && row(a, "One").findViewById<TextView>(R.id.article_favorite).text == "★" }

        // The grid has no buttons: its long-press menu holds the same actions.
        a.header.libraryViewToggle.performClick()
        // Waits for grid rows, which carry grid_title.
        waitFor { rowsOf(a).any { it.findViewById<View?>(R.id.grid_title) != null } }
        row(a, "One").performLongClick()
        pick("Archive")
        waitFor { store.article("reader", one)!!.archived && rows(a) == setOf("Two") }

        // Switches back to the list before stopping the server, so the favourite button exists
        // again.
        a.header.libraryViewToggle.performClick()
        rule.server.stop()
        waitFor { rowsOf(a).any { it.findViewById<View?>(R.id.article_favorite) != null } }
        row(a, "Two").findViewById<View>(R.id.article_favorite).performClick()
        waitFor { row(a, "Two").findViewById<TextView>(R.id.article_favorite).text == "★" }
        assertEquals(1, offline.outboxSize())
        assertFalse(store.article("reader", two)!!.isFavorite)
    }

    /**
     * Covers two replay triggers: a network callback reporting a network, then the app's onCreate,
     * as on a process start.
     */
    @Test fun queuedWritesReplayWhenTheNetworkReturnsAndAtStart() {
        val id = seed("Later")
        val a = start()
        waitFor { rows(a) == setOf("Later") }

        rule.server.stop()
        row(a, "Later").findViewById<View>(R.id.article_favorite).performClick()
        waitFor { offline.outboxSize() == 1 }
        serverReturns()
        val connectivity = rule.app.getSystemService(ConnectivityManager::class.java)
        // Every callback the app registered is told that a network, id 1, became available.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        waitFor { store.article("reader", id)!!.isFavorite && offline.outboxSize() == 0 }

        rule.server.stop()
        row(a, "Later").findViewById<View>(R.id.article_archive).performClick()
        waitFor { offline.outboxSize() == 1 }
        serverReturns()
        // What the system does when the app's process starts again.
        rule.app.onCreate()
        // Replay at start happens without any network callback.
        waitFor { store.article("reader", id)!!.archived && offline.outboxSize() == 0 }
    }

    @Test fun deleteAfterConfirmingRemovesTheArticleFromServerAndList() {
        val gone = seed("Gone")
        seed("Stays")
        val a = start()
        waitFor { rows(a) == setOf("Gone", "Stays") }

        // Delete asks first; the positive button of the latest dialog confirms it.
        row(a, "Gone").findViewById<View>(R.id.article_delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { rows(a) == setOf("Stays") }
        assertNull(store.article("reader", gone))
    }

    /**
     * Keeps a PDF's file and a page's snapshot, then removes only the page; the PDF's badge must
     * stay.
     */
    @Test fun keepOnDeviceStoresTheFileOrSnapshotWithABadgeAndRemoveDropsIt() {
        val pdf = pdf()
        val paper = seed("Paper", kind = "pdf", file = pdf)
        val page = seed("Page", snapshot = "<p>Kept for later</p>")
        val a = start()
        waitFor { rows(a) == setOf("Paper", "Page") }
        fun badge(title: String) = row(a, title).findViewById<View>(R.id.article_offline).visibility

        row(a, "Paper").performLongClick()
        pick("Keep on device")
        row(a, "Page").performLongClick()
        pick("Keep on device")
        waitFor { badge("Paper") == View.VISIBLE && badge("Page") == View.VISIBLE }
        // The kept file must match the served bytes exactly.
        assertEquals(pdf.toList(), offline.fileOf(paper)!!.readBytes().toList())
        assertEquals("<p>Kept for later</p>", offline.getSnapshot(page))
        assertEquals("Saved for offline", ShadowToast.getTextOfLatestToast())

        row(a, "Page").performLongClick()
        pick("Remove from device")
        waitFor { badge("Page") == View.GONE }
        assertNull(offline.getSnapshot(page))
        assertEquals(View.VISIBLE, badge("Paper"))
    }

    /**
     * Robolectric can't draw a PDF: it has no shadow of PdfRenderer and its native runtime has no
     * PDF engine, and on SDK 35 the renderer's constructor already fails (ParcelFileDescriptor.detachFd
     * reaches a libcore method that the JDK's FileDescriptor lacks). So the path runs for real up to
     * the drawing: the library picks the PDF without a cover, fetches its file on an unmetered
     * network and hands it to PdfCover, whose failure leaves the article as it was; the temporary
     * copy is deleted and the article isn't tried again.
     */
    @Test fun pdfWithoutACoverGetsItsFirstPageAsCover() {
        // Makes a connected, available Wi-Fi network the active one before the activity starts.
        val connectivity = rule.app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val id = seed("Slides", kind = "pdf", file = pdf())
        val a = start()
        // The home clock's ticker runs as long as the screen: all but it must have ended.
        waitFor { id in coverAttempted && a.lifecycleScope.coroutineContext.job.children.count() <= 1 }

        // The cover is stored on the server article as a JPEG data URL; the base64 after the comma
        // decodes to the image.
        val url = store.article("reader", id)!!.leadImageUrl!!
        assertTrue(url.startsWith("data:image/jpeg;base64,"))
        val cover = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(url.substringAfter(','))))
        // The page's blue rectangle fills the middle of the cover.
        val rgb = cover.getRGB(cover.width / 2, cover.height / 2)
        // The infix functions and and shr bind tighter than the comparisons, so the low byte is
        // read as blue, the next as green and the third as red. Blue must be above 200, and green
        // and red below 60; pure blue, 0xFF0000FF, passes with 255, 0 and 0.
        assertTrue(rgb and 0xff > 200 && rgb shr 8 and 0xff < 60 && rgb shr 16 and 0xff < 60)
        // The temporary cover-$id.pdf copy in the cache must be gone.
        assertFalse(File(a.cacheDir, "cover-$id.pdf").exists())
    }

    @Test fun uploadPicksFilesUploadsEachAndListsThem() {
        // Registers NamedDocs at DOCS, so queries for the picked URIs return their names.
        Robolectric.setupContentProvider(NamedDocs::class.java, DOCS)
        val picked = mapOf("notes.pdf" to pdf(), "photo.png" to PNG)
        // Each URI's stream is registered with the shadow resolver, which serves those bytes when
        // the app opens the URI.
        val uris = picked.map { (name, bytes) ->
            Uri.parse("content://$DOCS/$name").also {
                shadowOf(rule.app.contentResolver).registerInputStream(it, ByteArrayInputStream(bytes))
            }
        }
        val a = start()
        // The empty state shows once the load finds no articles.
        waitFor { a.header.libraryEmpty.visibility == View.VISIBLE }

        a.binding.libraryUpload.performClick()
        // The upload button starts a document picker for a result, and the test answers it
        // directly.
        val request = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        val result = Intent().apply {
            // Both URIs go into one ClipData, the shape a multi-select result takes.
            clipData = ClipData.newRawUri(null, uris[0]).apply { addItem(ClipData.Item(uris[1])) }
        }
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, result)

        waitFor { ShadowToast.getTextOfLatestToast() == "Saved 2 files to your library." }
        // Titles are the display names without their extensions, so notes.pdf becomes notes.
        waitFor { rows(a) == setOf("notes", "photo") }
        // Kind and content type follow each file: pdf with application/pdf, and image with
        // image/png.
        assertEquals(setOf("pdf", "image"), store.articles("reader").map { it.kind }.toSet())
        assertEquals(setOf("application/pdf", "image/png"),
            store.articles("reader").map { store.file(it.id)!!.contentType }.toSet())
    }

    /** A document provider that names each document by the last segment of its URI. */
    class NamedDocs : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        /**
         * There is no type, and inserts, deletes and updates change nothing.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private companion object {
        /**
         * The authority NamedDocs is registered under, which the picked URIs point to.
         */
        const val DOCS = "app.welmevo.pocket.test.docs"

        /**
         * Fixed image bytes, uploaded as photo.png.
         */
        val PNG: ByteArray = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=")

        /** A one-page PDF: a blue rectangle on a 200 × 300 page. */
        fun pdf(): ByteArray {
            // The page's content stream; its length goes into /Length, and since the text is
            // ASCII, characters and bytes agree.
            val content = "0 0 1 rg 20 20 160 260 re f\n"
            // Objects 1 to 4 in list order are the catalog, the page tree, the single page and its
            // content stream, matching the 2 0 R, 3 0 R and 4 0 R references.
            val objects = listOf(
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 300] /Contents 4 0 R >>",
                "<< /Length ${content.length} >>\nstream\n${content}endstream",
            )
            val out = StringBuilder("%PDF-1.4\n")
            // out.length is read before each object is appended, which gives that object's byte
            // offset. Object 1 starts at 9, right after the 9-character header.
            val offsets = objects.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
            val xref = out.length
            // The xref section covers objects 0 to 4, so it has 5 entries; entry 0 is the
            // free-list head with generation 65535.
            out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
            // Each entry is exactly 20 bytes: a 10-digit offset, a space, a 5-digit generation, a
            // space, n, a space and a newline. Object 1 becomes 0000000009 00000 n.
            offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
            // Size counts object 0 too, Root names the catalog, and startxref gives the offset of
            // the xref keyword.
            out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
            // toByteArray uses UTF-8, which keeps every offset counted in characters correct for
            // this ASCII text.
            return out.toString().toByteArray()
        }
    }
}
