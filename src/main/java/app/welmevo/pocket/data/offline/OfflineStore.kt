package app.welmevo.pocket.data.offline

import android.content.Context
import android.util.Log
import app.welmevo.pocket.data.api.Article
import app.welmevo.pocket.data.api.Highlight
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Offline storage for the Android client:
 *   - one JSON file per cached article (metadata + body), plus cached
 *     highlights and translations;
 *   - the document file cache (HTML snapshots and PDFs);
 *   - the offline-edit outbox, a JSON-persisted queue of writes replayed by
 *     [flushOutbox] when the network returns.
 */
class OfflineStore(context: Context) {

    /**
     * ignoreUnknownKeys lets files with extra fields still decode. encodeDefaults writes fields
     * such as pinned = false explicitly.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val prefs = context.getSharedPreferences("offline", Context.MODE_PRIVATE)

    /**
     * root itself is created by the mkdirs calls of its subdirectories below.
     */
    private val root = File(context.filesDir, "offline")
    private val articlesDir = File(root, "articles").apply { mkdirs() }
    private val snapshotsDir = File(root, "snapshots").apply { mkdirs() }
    private val filesDir = File(root, "files").apply { mkdirs() }
    private val highlightsDir = File(root, "highlights").apply { mkdirs() }
    private val translationsDir = File(root, "translations").apply { mkdirs() }
    private val outboxFile = File(root, "outbox.json")

    /** @Serializable cache entry: the article plus offline bookkeeping. */
    @Serializable
    data class CachedArticle(
        val article: Article,
        val pinned: Boolean = false,
        /** epoch ms of last open; 0 until first opened. */
        val lastOpenedAt: Long = 0,
        /** epoch ms the metadata was cached, so never-opened rows evict too. */
        val cachedAt: Long = 0,
    )

    // ---- Settings ---------------------------------------------------------

    /** Days auto-cache keeps unpinned articles (auto mode). 0 = manual — nothing auto. */
    var cacheWindowDays: Int
        get() = prefs.getInt("cacheWindowDays", 30)
        set(v) { prefs.edit().putInt("cacheWindowDays", v).apply() }

    val autoCache: Boolean get() = cacheWindowDays > 0

    fun newClientId(): String = UUID.randomUUID().toString()

    // ---- Cached articles (metadata + body) --------------------------------

    private fun articleFile(id: String) = File(articlesDir, "$id.json")

    /**
     * Cache the metadata + rich body. Preserves the existing pinned flag unless
     * [pinned] is given, and stamps [lastOpenedAt] only when supplied (otherwise
     * keeps the previous value).
     */
    @Synchronized
    fun cacheArticle(article: Article, lastOpenedAt: Long? = null, pinned: Boolean? = null) {
        // The previous entry supplies pinned and lastOpenedAt when they aren't given. If it is
        // missing or unreadable, they fall back to false and 0.
        val prev = readArticleFile(article.id)
        val entry = CachedArticle(
            article = article,
            pinned = pinned ?: prev?.pinned ?: false,
            lastOpenedAt = lastOpenedAt ?: prev?.lastOpenedAt ?: 0L,
            cachedAt = System.currentTimeMillis(),
        )
        // Write failures are swallowed, so the cache is best effort.
        runCatching { articleFile(article.id).writeText(json.encodeToString(entry)) }
    }

    @Synchronized
    fun getArticle(id: String): CachedArticle? = readArticleFile(id)

    /**
     * A missing file or one that fails to decode both read as null, i.e. not cached.
     */
    private fun readArticleFile(id: String): CachedArticle? =
        runCatching {
            val f = articleFile(id)
            if (f.exists()) json.decodeFromString<CachedArticle>(f.readText()) else null
        }.getOrNull()

    /** Stamp last-opened = now (drives the auto-cache window). */
    @Synchronized
    fun touchArticle(id: String) {
        val prev = readArticleFile(id) ?: return
        runCatching {
            articleFile(id).writeText(json.encodeToString(prev.copy(lastOpenedAt = System.currentTimeMillis())))
        }
    }

    /** Optimistically flip a cached article's favorite/archived flag. */
    @Synchronized
    fun applyToggle(id: String, toggle: String) {
        // An unrecognised toggle returns the article unchanged, but the files are still rewritten.
        fun Article.flip() = when (toggle) {
            "favorite" -> copy(isFavorite = !isFavorite)
            "archived" -> copy(archived = !archived)
            else -> this
        }
        // The index lists are flipped even when the article file is absent.
        val prev = readArticleFile(id)
        if (prev != null) {
            runCatching {
                articleFile(id).writeText(
                    json.encodeToString(prev.copy(article = prev.article.flip())),
                )
            }
        }
        // Mirror into the cached index lists.
        root.listFiles { f -> f.name.startsWith("index-") && f.name.endsWith(".json") }
            ?.forEach { f ->
                runCatching {
                    // Raw indexes share the "index-" prefix. Any file that doesn't decode as
                    // List<Article> throws inside runCatching and is left untouched.
                    val list = json.decodeFromString<List<Article>>(f.readText())
                    f.writeText(json.encodeToString(list.map { if (it.id == id) it.flip() else it }))
                }
            }
    }

    /** Apply an offline reading-progress update to the cached row. */
    @Synchronized
    fun applyProgress(id: String, progress: Double, anchor: String?) {
        val prev = readArticleFile(id) ?: return
        runCatching {
            val updated = prev.article.copy(readingProgress = progress, readingAnchor = anchor)
            articleFile(id).writeText(json.encodeToString(prev.copy(article = updated)))
        }
    }

    // ---- Document file cache ----------------------------------------------

    private fun snapshotFile(id: String) = File(snapshotsDir, "$id.html")
    /**
     * fileOf treats a zero-length PDF as absent, but downloadedIds counts any file in this
     * directory.
     */
    private fun pdfFile(id: String) = File(filesDir, "$id.pdf")
    private fun highlightsFile(id: String) = File(highlightsDir, "$id.json")

    @Synchronized
    fun cacheSnapshot(id: String, html: String) {
        runCatching { snapshotFile(id).writeText(html) }
    }

    @Synchronized
    fun getSnapshot(id: String): String? = runCatching {
        snapshotFile(id).takeIf { it.exists() }?.readText()
    }.getOrNull()

    /** The downloaded PDF, or null when not cached. */
    @Synchronized
    fun fileOf(id: String): File? = pdfFile(id).takeIf { it.exists() && it.length() > 0 }

    /** Where a downloaded PDF is written (next to the other document files). */
    fun fileTarget(id: String): File = pdfFile(id)

    @Synchronized
    fun cacheHighlights(id: String, list: List<Highlight>) {
        runCatching { highlightsFile(id).writeText(json.encodeToString(list)) }
    }

    @Synchronized
    fun getHighlights(id: String): List<Highlight>? = runCatching {
        val f = highlightsFile(id)
        if (f.exists()) json.decodeFromString<List<Highlight>>(f.readText()) else null
    }.getOrNull()

    /** Mirror a pending optimistic highlight change into the cache (read-modify-write). */
    @Synchronized
    fun mutateHighlights(id: String, mutate: (List<Highlight>) -> List<Highlight>) {
        // With no cached set, mutate starts from an empty list.
        val cur = getHighlightsUnlocked(id) ?: emptyList()
        runCatching { highlightsFile(id).writeText(json.encodeToString(mutate(cur))) }
    }

    /**
     * The server highlight set reconciled with local edits that are still queued
     * in the outbox, so a refresh doesn't lose unsynced creates/edits/deletes.
     */
    @Synchronized
    fun withPendingHighlights(id: String, server: List<Highlight>): List<Highlight> =
        mergePendingHighlights(server, getHighlightsUnlocked(id) ?: emptyList(), readOutbox().map { it.key })

    // Unlocked read for use inside other @Synchronized methods.
    private fun getHighlightsUnlocked(id: String): List<Highlight>? = runCatching {
        val f = highlightsFile(id)
        if (f.exists()) json.decodeFromString<List<Highlight>>(f.readText()) else null
    }.getOrNull()

    // ---- Offline translations ---------------------------------------------

    private fun translationDir(id: String, lang: String) =
        File(translationsDir, "$id.${langSlug(lang)}")

    private fun translationDirs(id: String) =
        translationsDir.listFiles { f -> f.isDirectory && f.name.startsWith("$id.") }?.toList().orEmpty()

    @Synchronized
    fun cacheTranslationMeta(id: String, listJson: String) {
        // Input that doesn't parse, or isn't a JSON array, returns before anything is deleted.
        val rows = runCatching { json.parseToJsonElement(listJson) }.getOrNull()
            ?.let { (it as? JsonArray) } ?: return
        val keep = HashSet<String>()
        for (row in rows) {
            val obj = row as? JsonObject ?: continue
            // A row without a primitive "lang" is skipped. Its directory is not added to keep, so
            // it gets deleted below.
            val lang = (obj["lang"] as? JsonPrimitive)?.content ?: continue
            // Languages that slug to the same name share one directory. The last such row's
            // meta.json wins.
            val dir = translationDir(id, lang); keep.add(dir.name)
            runCatching { dir.mkdirs(); File(dir, "meta.json").writeText(row.toString()) }
        }
        // Drop stored translations that are not in the list.
        translationDirs(id).filter { !keep.contains(it.name) }.forEach { it.deleteRecursively() }
    }

    @Synchronized
    fun getTranslationMeta(id: String): String {
        val parts = translationDirs(id).mapNotNull { d ->
            runCatching { File(d, "meta.json").takeIf { it.exists() }?.readText() }.getOrNull()
        }
        // Each meta.json holds one JSON row, so joining them builds a JSON array. With no stored
        // translations the result is "[]", and the order follows listFiles.
        return "[" + parts.joinToString(",") + "]"
    }

    @Synchronized
    fun cacheTranslationChunk(id: String, lang: String, k: Int, chunkJson: String) {
        val dir = translationDir(id, lang)
        runCatching { dir.mkdirs(); File(dir, "c$k.json").writeText(chunkJson) }
    }

    @Synchronized
    fun getTranslationChunk(id: String, lang: String, k: Int): String? = runCatching {
        File(translationDir(id, lang), "c$k.json").takeIf { it.exists() }?.readText()
    }.getOrNull()

    @Synchronized
    fun removeTranslation(id: String, lang: String) {
        translationDir(id, lang).deleteRecursively()
    }

    // ---- Cached article indexes -------------------------------------------

    private fun indexFile(filterKey: String) = File(root, "index-$filterKey.json")

    @Synchronized
    fun cacheIndex(filterKey: String, articles: List<Article>) {
        runCatching { indexFile(filterKey).writeText(json.encodeToString(articles)) }
    }

    @Synchronized
    fun getIndex(filterKey: String): List<Article>? = runCatching {
        val f = indexFile(filterKey)
        if (f.exists()) json.decodeFromString<List<Article>>(f.readText()) else null
    }.getOrNull()

    /** Cache an index as raw JSON (for shapes other than a list of articles). */
    @Synchronized
    fun cacheRawIndex(name: String, text: String) {
        runCatching { File(root, "index-$name.json").writeText(text) }
    }

    @Synchronized
    fun getRawIndex(name: String): String? = runCatching {
        File(root, "index-$name.json").takeIf { it.exists() }?.readText()
    }.getOrNull()

    // ---- Pinning + eviction -----------------------------------------------

    @Synchronized
    fun setPinned(id: String, pinned: Boolean) {
        val prev = readArticleFile(id) ?: return
        runCatching { articleFile(id).writeText(json.encodeToString(prev.copy(pinned = pinned))) }
    }

    @Synchronized
    fun isPinned(id: String): Boolean = readArticleFile(id)?.pinned ?: false

    @Synchronized
    fun downloadedIds(): Set<String> {
        val ids = HashSet<String>()
        snapshotsDir.listFiles()?.forEach { ids.add(it.name.removeSuffix(".html")) }
        filesDir.listFiles()?.forEach { ids.add(it.name.removeSuffix(".pdf")) }
        return ids
    }

    @Synchronized
    fun listCached(): List<CachedArticle> =
        articlesDir.listFiles { f -> f.name.endsWith(".json") }?.mapNotNull { f ->
            runCatching { json.decodeFromString<CachedArticle>(f.readText()) }.getOrNull()
        } ?: emptyList()

    /** Bytes used by the cache (article files + snapshots + PDFs + highlights + translations). */
    @Synchronized
    fun usageBytes(): Long {
        var total = 0L
        // These directories are flat, so summing listFiles lengths covers them. Translations are
        // nested per article and language, hence the walk below.
        listOf(articlesDir, snapshotsDir, filesDir, highlightsDir).forEach { dir ->
            dir.listFiles()?.forEach { total += it.length() }
        }
        translationsDir.walkTopDown().filter { it.isFile }.forEach { total += it.length() }
        return total
    }

    @Synchronized
    fun removeArticle(id: String) {
        articleFile(id).delete()
        snapshotFile(id).delete()
        pdfFile(id).delete()
        highlightsFile(id).delete()
        translationDirs(id).forEach { it.deleteRecursively() }
    }

    @Synchronized
    fun clearAll() {
        listOf(articlesDir, snapshotsDir, filesDir, highlightsDir).forEach { dir ->
            dir.listFiles()?.forEach { it.delete() }
        }
        // Translation entries are directories, so they need deleteRecursively.
        translationsDir.listFiles()?.forEach { it.deleteRecursively() }
        // This also removes raw indexes. The outbox and the settings are left in place.
        root.listFiles { f -> f.name.startsWith("index-") }?.forEach { it.delete() }
    }

    /**
     * Window eviction. No-op when auto-cache is off (cacheWindowDays ≤ 0) —
     * nothing is cached automatically, so there's nothing to evict. Otherwise
     * drop unpinned articles whose last activity (last-opened, falling back to
     * when they were cached for never-opened rows) is older than the window.
     */
    @Synchronized
    fun evictStale() {
        val days = cacheWindowDays
        // A window of 0 or less means manual mode, so nothing is evicted.
        if (days <= 0) return
        // toLong() keeps the multiplication in Long. As an Int, days × 86,400,000 overflows once
        // days reaches 25. Example: 30 days gives 2,592,000,000 ms before now.
        val cutoff = System.currentTimeMillis() - days.toLong() * 24 * 60 * 60 * 1000
        listCachedUnlocked().forEach { c ->
            if (c.pinned) return@forEach
            // cacheArticle restamps cachedAt on every call. Re-caching an article therefore
            // restarts its window even if it was never opened.
            val recent = maxOf(c.lastOpenedAt, c.cachedAt)
            if (recent < cutoff) removeArticleUnlocked(c.article.id)
        }
    }

    // Unlocked variants for use inside evictStale (which already holds the lock).
    private fun listCachedUnlocked(): List<CachedArticle> =
        articlesDir.listFiles { f -> f.name.endsWith(".json") }?.mapNotNull { f ->
            runCatching { json.decodeFromString<CachedArticle>(f.readText()) }.getOrNull()
        } ?: emptyList()

    private fun removeArticleUnlocked(id: String) {
        articleFile(id).delete()
        snapshotFile(id).delete()
        pdfFile(id).delete()
        highlightsFile(id).delete()
        translationDirs(id).forEach { it.deleteRecursively() }
    }

    // ---- Offline write queue (the JSON-persisted outbox) ------------------

    /** A queued mutation, keyed for coalescing, with its real path and method. */
    @Serializable
    data class OutboxEntry(
        val key: String,
        val method: String,
        val path: String,
        val body: String? = null,
        val ts: Long,
    )

    /**
     * A missing or undecodable outbox reads as empty.
     */
    @Synchronized
    private fun readOutbox(): List<OutboxEntry> = runCatching {
        if (outboxFile.exists()) json.decodeFromString<List<OutboxEntry>>(outboxFile.readText()) else emptyList()
    }.getOrDefault(emptyList())

    @Synchronized
    private fun writeOutbox(list: List<OutboxEntry>) {
        runCatching { outboxFile.writeText(json.encodeToString(list)) }
    }

    /** Queue a mutation, coalescing by [key] (latest wins). Replays in order with [path]/[method]. */
    @Synchronized
    fun enqueue(key: String, method: String, path: String, body: String? = null) {
        val entry = OutboxEntry(key, method, path, body, System.currentTimeMillis())
        // Coalescing means at most one entry per key. The older entry is removed and the new one
        // is appended, so only the latest body is ever sent.
        writeOutbox(readOutbox().filter { it.key != key } + entry)
        Log.d(TAG, "queued $method $path ($key)")
    }

    /**
     * Try to send every queued write. Stops on a network error or a 401; other
     * client errors are treated as permanent and dropped so a rejected write
     * can't wedge the queue; server errors stay queued.
     */
    fun flushOutbox(okhttp: OkHttpClient, baseUrl: String) {
        // flushOutbox is not @Synchronized, so network calls never hold the store lock. This flag,
        // taken in one atomic step, makes overlapping flush calls return at once instead of
        // replaying the same entries twice.
        if (!flushing.compareAndSet(false, true)) return
        try {
            // Entries replay oldest first by ts. Because enqueue replaces an entry for the same
            // key with a fresh timestamp, a re-queued key moves to the end of the replay order.
            val pending = readOutbox().sortedBy { it.ts }
            if (pending.isEmpty()) return
            val base = baseUrl.removeSuffix("/")
            for (e in pending) {
                // A queued body is sent as JSON. Without one, GET and DELETE send no body, and any
                // other method gets "{}", because OkHttp rejects POST/PUT/PATCH requests that have
                // a null body.
                val body = (e.body?.toRequestBody("application/json".toMediaType())
                    ?: if (e.method == "GET" || e.method == "DELETE") null
                    else "{}".toRequestBody("application/json".toMediaType()))
                val req = Request.Builder()
                    .url(base + "/" + e.path.removePrefix("/"))
                    .method(e.method, if (e.method == "DELETE" && body == null) null else body)
                    .build()
                // The status is captured inside use so the response is closed before the 401 check
                // below can return.
                val code = try {
                    okhttp.newCall(req).execute().use { resp ->
                        when {
                            resp.code == 401 -> Unit
                            // Every 4xx except 401 counts as permanent and is removed along with
                            // successes, so a rejected write cannot block the entries behind it. A
                            // 5xx leaves the entry in place and moves on to the next one.
                            resp.isSuccessful || resp.code in 400..499 -> {
                                // Removal matches both key and ts. If the same key is queued again
                                // while this request is in flight, the newer entry has a later ts
                                // and stays queued instead of being dropped with the old one.
                                removeOutboxEntry(e.key, e.ts)
                                Log.d(TAG, "flushed ${e.method} ${e.path} → ${resp.code}")
                            }
                            else -> {
                                // 5xx: transient — keep the entry for a later flush.
                                Log.w(TAG, "server ${resp.code} for ${e.path}; keeping queued")
                            }
                        }
                        resp.code
                    }
                } catch (e: IOException) {
                    // Still offline — stop.
                    Log.d(TAG, "still offline; stopping outbox flush")
                    // The return still runs the finally block, so flushing is reset. The entry
                    // that failed and everything after it remain queued.
                    return
                }
                // A 401 aborts the rest of the flush. The entry that got 401 and all later ones
                // stay queued.
                if (code == 401) {
                    // Signed out — keep the whole queue for after the user signs back in.
                    Log.d(TAG, "signed out; keeping the outbox for after sign-in")
                    return
                }
            }
        } finally {
            flushing.set(false)
        }
    }

    @Synchronized
    private fun removeOutboxEntry(key: String, ts: Long) {
        writeOutbox(readOutbox().filterNot { it.key == key && it.ts == ts })
    }

    @Synchronized
    fun outboxSize(): Int = readOutbox().size

    /** Drop every queued write. */
    @Synchronized
    fun clearOutbox() = writeOutbox(emptyList())

    /** Drop queued mutations for [key]. */
    @Synchronized
    fun dropOutbox(key: String) {
        writeOutbox(readOutbox().filterNot { it.key == key })
    }

    // ---- Guards -----------------------------------------------------------

    private val flushing = AtomicBoolean(false)

    companion object {
        private const val TAG = "OfflineStore"

        /**
         * Overlay the in-flight local highlight set (creates / edits / deletes) onto
         * fresh server data so a fetch can't erase offline work the outbox will later
         * reconcile. Deletes drop the server row; creates and edits take the local
         * version (the optimistic pending state); server-only ids stay.
         */
        fun mergePendingHighlights(
            server: List<Highlight>,
            local: List<Highlight>,
            outboxKeys: List<String>,
        ): List<Highlight> {
            // The queued id is whatever follows the prefix, e.g. "hl-del:abc" gives "abc".
            fun ids(prefix: String) =
                outboxKeys.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }.toSet()
            val deleted = ids("hl-del:")
            val touched = ids("hl-create:") + ids("hl-color:") + ids("hl-note:") + ids("hl-range:")
            // If no highlight edits are queued, the server list is returned as is.
            if (deleted.isEmpty() && touched.isEmpty()) return server

            val localById = local.associateBy { it.id }
            // Example: with server [a, b], a queued delete of a, and a queued colour change of b,
            // the result is [local b], or server b when no local copy exists.
            val out = server.filterNot { it.id in deleted }.map { s ->
                if (s.id in touched) localById[s.id] ?: s else s
            }.toMutableList()
            val present = out.map { it.id }.toHashSet()
            for (l in local) {
                // Queued creates that the server doesn't return yet are appended from the local
                // set, unless they are also queued for deletion.
                if (l.id in touched && l.id !in present && l.id !in deleted) out.add(l)
            }
            return out
        }

        /** Lowercases a BCP-47-ish lang into a filesystem-safe slug ("zh-CN" → "zh-cn"). */
        fun langSlug(lang: String) = lang.lowercase()
            .replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "x" }
    }
}
