package app.welmevo.pocket.ui.share

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.BookFiles
import app.welmevo.pocket.data.PdfCover
import app.welmevo.pocket.data.api.SaveArticleRequest
import app.welmevo.pocket.ui.browser.AppBrowser
import app.welmevo.pocket.ui.browser.BrowserActivity
import app.welmevo.pocket.ui.browser.extractApiErrorMessage
import app.welmevo.pocket.ui.login.LoginActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Entry point for share-sheet intents. Three branches:
 *
 *  - Single shared URL -> save videos directly, open paywalled hosts via
 *    [AppBrowser.openForSave], and open everything else in the in-app
 *    browser with auto-save on.
 *  - Single shared file (ACTION_SEND with a stream URI) -> multipart
 *    upload via [uploadFiles].
 *  - Multiple shared files (ACTION_SEND_MULTIPLE) -> same flow for every
 *    URI in the bundle, collecting failures for a consolidated summary.
 *
 * Per-upload work (stage -> detect mime -> upload -> PDF cover) lives in
 * [uploadOne] so the multi-file path is a `for` loop over the same
 * primitive; the single-file branch is just the 1-element case.
 */
class ShareReceiverActivity : AppCompatActivity() {

    /** Hosts the share sheet routes through the in-app browser instead
     *  of the default browser flow. */
    private val paywallHosts: Set<String> = setOf(
        // Major long-form paywalls.
        "washingtonpost.com", "nytimes.com", "wsj.com", "ft.com",
        "bloomberg.com", "forbes.com", "theatlantic.com",
        "newyorker.com", "economist.com", "wired.com",
        "theinformation.com", "businessinsider.com",
        "fortune.com", "barrons.com", "reuters.com",
        "medium.com", "newscientist.com", "time.com",
        "thetimes.co.uk", "telegraph.co.uk",
        "foreignpolicy.com", "foreignaffairs.com",
        "haaretz.com", "latimes.com", "sfchronicle.com",
        "bostonglobe.com", "theguardian.com",
        "stratechery.com", "thedispatch.com",
        "thefp.com",
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A signed-out share is dropped, not queued; the user has to share again after signing in.
        if (!PocketApp.get().auth.isSignedIn) {
            startActivity(Intent(this, LoginActivity::class.java))
            Toast.makeText(this, "Sign in to Pocket first, then share again.", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // SEND_MULTIPLE: every URI in the bundle gets uploaded.
        if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
            // API 33 added the class-typed overload; older releases need the deprecated generic
            // one.
            val uris = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION") intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
            }.orEmpty()
            // An empty or missing stream list ends the activity without a request.
            if (uris.isEmpty()) {
                Toast.makeText(this, "Nothing to upload.", Toast.LENGTH_SHORT).show()
                finish()
                return
            }
            uploadFiles(uris)
            return
        }

        // Stream present AND the share isn't plain text -> upload that one file.
        val stream = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION") intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        }
        // Some apps attach a stream to a plain-text share; those still go down the URL path below,
        // not the upload path.
        if (stream != null && intent.type != "text/plain") {
            uploadFiles(listOf(stream))
            return
        }

        val url = extractUrl(intent)
        if (url == null) {
            Toast.makeText(this, "No URL found in share.", Toast.LENGTH_SHORT).show()
            finish(); return
        }

        // Videos are saved straight through; hosts in the paywall list
        // open via AppBrowser.openForSave.
        when {
            isVideoUrl(url) -> saveDirect(url)
            isPaywallUrl(url) -> {
                AppBrowser.openForSave(this, url)
                finish()
            }
            else -> {
                // Everything else opens in BrowserActivity with auto-save on.
                val i = Intent(this, BrowserActivity::class.java).apply {
                    putExtra("url", url)
                    putExtra("auto_save", true)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(i)
                finish()
            }
        }
    }

    private fun saveDirect(url: String) {
        Toast.makeText(this, "Saving — it'll show up in your library shortly.", Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    PocketApp.get().api.pocket.save(SaveArticleRequest(url))
                }
            } catch (e: Exception) {
                val msg = e.extractApiErrorMessage()
                Log.w("ShareReceiver", "saveDirect failed: $msg", e)
                Toast.makeText(this@ShareReceiverActivity, "Save failed: $msg", Toast.LENGTH_LONG).show()
            }
            // Finishes after the request completes, whether it succeeded or failed.
            finish()
        }
    }

    /**
     * Upload each shared content URI via [uploadOne]. One toast
     * summarises the outcome, naming files that failed.
     */
    private fun uploadFiles(uris: List<Uri>) {
        val total = uris.size
        Toast.makeText(this,
            if (total == 1) "Uploading — it'll show up in your library shortly."
            else "Uploading $total files — they'll show up in your library as each finishes.",
            Toast.LENGTH_SHORT
        ).show()
        lifecycleScope.launch {
            val failed = mutableListOf<String>()
            // Uploads run one after another; a failure is recorded and the loop continues with the
            // next URI.
            for (uri in uris) {
                // A failed or empty name lookup falls back to "upload", which is both the
                // multipart file name and the input to the .pdf check.
                val name = withContext(Dispatchers.IO) { queryDisplayName(uri) } ?: "upload"
                try {
                    withContext(Dispatchers.IO) { uploadOne(uri, name) }
                } catch (e: Exception) {
                    val msg = e.extractApiErrorMessage()
                    Log.w("ShareReceiver", "upload of $name failed: $msg", e)
                    failed += "$name: $msg"
                }
            }
            val msg = when {
                failed.isEmpty() && total == 1 -> "Saved to Pocket."
                failed.isEmpty() -> "Saved $total files to Pocket."
                // Drops the "name: " prefix added in the loop, leaving only the error text.
                total == 1 -> "Upload failed: ${failed[0].substringAfter(": ")}"
                else -> "Saved ${total - failed.size} of $total. Failed:\n" + failed.joinToString("\n")
            }
            Toast.makeText(this@ShareReceiverActivity, msg,
                if (failed.isEmpty()) Toast.LENGTH_SHORT else Toast.LENGTH_LONG).show()
            // The activity finishes only after every upload has been attempted.
            finish()
        }
    }

    private fun isVideoUrl(url: String): Boolean {
        val host = runCatching { Uri.parse(url).host?.lowercase()?.removePrefix("www.") }.getOrNull() ?: return false
        return host == "youtube.com" || host == "youtu.be" || host == "m.youtube.com" ||
            host == "music.youtube.com" || host == "vimeo.com" || host == "player.vimeo.com"
    }

    /** Whether the URL's host is in [paywallHosts], matched exactly or as
     *  a parent-host suffix — `sub.wsj.com` falls under `wsj.com` too. */
    private fun isPaywallUrl(url: String): Boolean {
        val host = runCatching { Uri.parse(url).host?.lowercase()?.removePrefix("www.") }.getOrNull() ?: return false
        // The leading dot keeps lookalikes out: `notwsj.com` does not match `wsj.com`, but
        // `live.wsj.com` does.
        return paywallHosts.contains(host) || paywallHosts.any { host.endsWith(".$it") }
    }

    companion object

    private fun extractUrl(intent: Intent?): String? {
        if (intent == null) return null
        val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return null
        // Takes the first http(s) URL in the text; `\S+` runs to the next whitespace, so trailing
        // punctuation stays attached. With no match, text that merely starts with "http" is
        // returned whole.
        val match = Regex("https?://\\S+").find(text) ?: return if (text.startsWith("http")) text else null
        return match.value
    }
}

/** Stage one shared or picked URI, detect its document type, upload it, and (for
 *  PDFs) push a client-rendered cover. Throws on any failure so the
 *  caller can collect per-file errors; the staged copy is always
 *  deleted regardless. The caller owns the dispatcher. */
internal suspend fun Context.uploadOne(uri: Uri, name: String) {
    val staged = BookFiles.stage(this, uri)
    try {
        // Magic bytes are checked before the file name.
        val head = BookFiles.head(staged)
        // The %PDF signature wins over the file name, then a .pdf extension, then the image
        // sniff. Anything unrecognised is sent as EPUB.
        val mime = when {
            head.size >= 4 && head.copyOfRange(0, 4).contentEquals("%PDF".toByteArray()) ->
                "application/pdf"
            name.endsWith(".pdf", ignoreCase = true) -> "application/pdf"
            else -> detectImageMime(head) ?: "application/epub+zip"
        }
        val part = MultipartBody.Part.createFormData(
            "file", name, staged.asRequestBody(mime.toMediaTypeOrNull())
        )
        val resp = PocketApp.get().api.pocket.upload(part)
        val article = resp.article
        // The cover is pushed only when the server classifies the upload as a PDF, whatever
        // mime was sent.
        if (article.kind == "pdf") PdfCover.upload(article.id, staged)
    } finally {
        // Runs even when the upload or cover push throws, so staged copies never outlive the
        // attempt.
        staged.delete()
    }
}

/** JPEG/PNG/GIF/WEBP magic-byte sniff; null for anything else. */
private fun detectImageMime(b: ByteArray): String? = when {
    // Twelve bytes are required because the WEBP check reads offsets 8–11 ("RIFF" at 0–3,
    // "WEBP" at 8–11). This also guards the index reads in the earlier branches.
    b.size < 12 -> null
    b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() && b[2] == 0xFF.toByte() -> "image/jpeg"
    b[0] == 0x89.toByte() && b[1] == 'P'.code.toByte() && b[2] == 'N'.code.toByte() && b[3] == 'G'.code.toByte() -> "image/png"
    b[0] == 'G'.code.toByte() && b[1] == 'I'.code.toByte() && b[2] == 'F'.code.toByte() -> "image/gif"
    String(b, 0, 4) == "RIFF" && String(b, 8, 4) == "WEBP" -> "image/webp"
    else -> null
}

internal fun Context.queryDisplayName(uri: Uri): String? = runCatching {
    contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
        if (it.moveToFirst()) it.getString(0) else null
    }
}.getOrNull()
