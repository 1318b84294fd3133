package app.welmevo.pocket.ui.share

import android.content.Intent
import android.net.Uri
import app.welmevo.pocket.ServerRule
import app.welmevo.pocket.ui.browser.BrowserActivity
import app.welmevo.pocket.ui.login.LoginActivity
import app.welmevo.pocket.waitFor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShareReceiverActivityTest {
    @get:Rule val rule = ServerRule()

    private fun share(intent: Intent): ShareReceiverActivity =
        Robolectric.buildActivity(ShareReceiverActivity::class.java, intent).setup().get()

    private fun link(text: String) = share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text))

    @Test fun aSharedLinkIsSavedOrOpenedForSavingAndRefusedWhenSignedOut() {
        val out = link("https://example.com/lighthouses")
        assertEquals(LoginActivity::class.java.name, shadowOf(out).nextStartedActivity.component?.className)
        assertEquals("Sign in to Pocket first, then share again.", ShadowToast.getTextOfLatestToast())

        rule.signIn()
        val video = link("Watch this https://www.youtube.com/watch?v=tides")
        waitFor { video.isFinishing }
        assertEquals("video", rule.server.store.articles("reader").single().kind)

        for (url in listOf("https://www.nytimes.com/2026/lighthouses", "https://example.com/lighthouses")) {
            val opened = shadowOf(link("Read $url")).nextStartedActivity
            assertEquals(BrowserActivity::class.java.name, opened.component?.className)
            assertEquals(url, opened.getStringExtra("url"))
            assertTrue(opened.getBooleanExtra("auto_save", false))
        }
    }

    /** A one-page PDF, with the binary comment line real files have. */
    private val pdf = "%PDF-1.4\n%".toByteArray() + byteArrayOf(0xE2.toByte(), 0xE3.toByte(), 0xCF.toByte(), 0xD3.toByte(), 10) +
        ("1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n" +
            "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n").toByteArray()

    private val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10, 0, 0, 0, 13)

    private fun file(name: String, bytes: ByteArray): Uri =
        Uri.fromFile(File(rule.app.cacheDir, name).apply { writeBytes(bytes) })

    @Test fun sharedFilesAreUploadedAndFailuresSummedUp() {
        rule.signIn()
        val missing = Uri.fromFile(File(rule.app.cacheDir, "gone.epub"))
        val uris = arrayListOf(file("charts.pdf", pdf), file("lamp.png", png), missing)
        val s = share(Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris))
        waitFor { s.isFinishing }
        val toast = ShadowToast.getTextOfLatestToast()
        assertTrue(toast, toast.startsWith("Saved 2 of 3. Failed:\n"))
        assertEquals(setOf("pdf", "image"), rule.server.store.articles("reader").map { it.kind }.toSet())
        // The PDF comes with its first page as cover.
        val cover = rule.server.store.articles("reader").single { it.kind == "pdf" }.leadImageUrl
        assertTrue(cover, cover!!.startsWith("data:image/jpeg;base64,"))
    }
}
