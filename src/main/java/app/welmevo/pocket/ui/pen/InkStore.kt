package app.welmevo.pocket.ui.pen

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import app.welmevo.pocket.PocketApp
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Local-first persistence for one ink page: the JSON document is written
 * atomically to a local file and synced to a [Remote] in the background.
 */
class InkStore(
    private val activity: AppCompatActivity,
    private val webView: WebView,
    private val file: File,
    private val remote: Remote,
) {
    interface Remote {
        /** The remote copy, or null if there is none. */
        suspend fun pull(): JsonObject?
        /** Uploads the local copy; returns the document to adopt, if any. */
        suspend fun push(local: JsonObject): JsonObject?
        fun enqueue(local: JsonObject)
    }

    // Read from other threads for the status line: @Volatile.
    @Volatile private var saves = 0
    @Volatile private var lastSave = "none"
    @Volatile private var loadState = "not asked"
    @Volatile private var syncState = "not yet"

    /** True once the viewer has loaded: until then, sync responses are written
     *  locally but not adopted live. */
    private var viewerReady = false
    // Serializes the atomic write and ties "viewer is ready" to it, so a sync
    // adoption can never interleave with the viewer's initial load.
    private val lock = Any()

    private val handler = Handler(Looper.getMainLooper())
    private var syncTask: Runnable? = null

    fun statusLine(): String =
        "saved $saves times (last: $lastSave); load: $loadState; sync: $syncState"

    /** The local copy, or an empty string if it can't be read. */
    fun load(): String = synchronized(lock) {
        // Set under the same lock as write(), so an adopt() before this point lands in the file
        // this read returns, and one after it goes to the page.
        viewerReady = true
        runCatching { file.readText() }
            .onSuccess { loadState = "${it.length} bytes from ${file.name}" }
            .onFailure {
                loadState = if (file.exists()) "read failed: ${it.javaClass.simpleName}"
                else "no file (${file.name})"
            }
            .getOrDefault("")
    }

    /** A local commit from the viewer: written, then a sync is scheduled. */
    fun save(json: String) {
        // A failed write is not counted and schedules no sync.
        if (!write(json)) return
        saves++
        activity.runOnUiThread { scheduleSync() }
    }

    /** Writes the local copy without scheduling a sync. */
    fun store(json: String) {
        // The result is ignored; a failure shows only in the status line.
        write(json)
    }

    /** Before the viewer has loaded, only the local copy is updated; afterwards
     *  the document is handed to the page. */
    private fun adopt(json: String) {
        // Only the decision is made under the lock; the page call happens outside it.
        val adopt = synchronized(lock) {
            if (!viewerReady) {
                write(json)
                false
            } else {
                true
            }
        }
        if (!adopt) return
        activity.runOnUiThread {
            // The page is not touched once the activity is destroyed.
            if (activity.isDestroyed) return@runOnUiThread
            webView.evaluateJavascript(
                "window.pocketInk&&pocketInk.adopt&&pocketInk.adopt($json)", null)
        }
    }

    /** First-ever open: write the empty doc as the local copy without marking
     *  the viewer ready. */
    fun ensureLocal(emptyJson: String) {
        // An existing copy is never overwritten, and viewerReady stays false.
        synchronized(lock) { if (!file.exists()) write(emptyJson) }
    }

    /**
     * Also called with the lock already held (adopt, ensureLocal); JVM monitors are reentrant, so
     * the nesting does not deadlock.
     */
    private fun write(json: String): Boolean = synchronized(lock) {
        runCatching {
            file.parentFile?.mkdirs()
            // The temp file sits next to the target, so the rename stays within one directory.
            val tmp = File(file.path + ".tmp")
            tmp.writeText(json)
            check(tmp.renameTo(file)) { "rename failed" }
            lastSave = "${json.length} bytes"
        }.onFailure { lastSave = "FAILED: ${it.javaClass.simpleName}: ${it.message}" }
            .isSuccess
    }

    /** Debounces the sync: each call restarts the delay. */
    fun scheduleSync(delayMs: Long = SYNC_DELAY_MS) {
        syncTask?.let(handler::removeCallbacks)
        // Cleared before sync() runs, so a later flush() finds nothing pending.
        val task = Runnable { syncTask = null; sync() }
        syncTask = task
        handler.postDelayed(task, delayMs)
    }

    /** Runs a pending sync now instead of waiting for its delay. */
    fun flush() {
        val task = syncTask ?: return
        handler.removeCallbacks(task)
        // Runs on the caller's thread, but sync() only launches a coroutine and returns.
        task.run()
    }

    fun sync() {
        PocketApp.get().appScope.launch {
            // One snapshot, under the lock: never race a save mid-rename.
            val local = synchronized(lock) {
                // A missing file, unreadable text or non-object JSON all give null, which makes
                // the sync pull instead of push.
                if (!file.exists()) null
                else runCatching {
                    Json.parseToJsonElement(file.readText()) as JsonObject
                }.getOrNull()
            }
            try {
                // No local copy → pull; otherwise push it.
                val adopted = if (local == null) remote.pull() else remote.push(local)
                // Locale.US keeps the digits ASCII whatever the device locale is.
                val time = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
                syncState = "ok $time" + if (local == null) " (pulled)" else " (pushed ${local.toString().length} bytes)"
                if (adopted != null) adopt(adopted.toString())
            } catch (_: IOException) {
                syncState = "offline — queued"
                // Only a push is queued; a failed pull leaves nothing queued.
                if (local != null) remote.enqueue(local)
            } catch (e: Exception) {
                syncState = "failed: ${e.javaClass.simpleName}: ${e.message}"
            }
        }
    }

    companion object {
        /**
         * Example: saves at 0 s, 1 s and 2 s give one sync at 5 s.
         */
        private const val SYNC_DELAY_MS = 3_000L
    }
}
