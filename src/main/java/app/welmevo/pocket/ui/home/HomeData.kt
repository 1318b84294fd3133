package app.welmevo.pocket.ui.home

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.Article
import app.welmevo.pocket.data.api.ArticleStats
import app.welmevo.pocket.data.api.FeedHighlight
import app.welmevo.pocket.data.api.LexiconEntry
import app.welmevo.pocket.data.api.PocketApi
import app.welmevo.pocket.data.api.PocketCollection
import app.welmevo.pocket.data.offline.OfflineStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Article kinds covered by each filter of the Recent widget and of the library's type filter. */
internal val RECENT_KINDS: Map<String, List<String>> = mapOf(
    "books" to listOf("epub", "pdf"),
    "articles" to listOf("article", "video"),
    "docs" to listOf("doc", "image"),
    "all" to emptyList(),
)

/**
 * Memoized loaders for the Home widgets.
 *
 * Each key holds a [Deferred] created under one mutex, so widgets asking for the same key
 * share a single request instead of starting overlapping fetches.
 */
class HomeData(private val scope: CoroutineScope) {

    // Looked up on every access rather than held.
    private val api: PocketApi get() = PocketApp.get().api.pocket

    /** Null when the request failed. */
    suspend fun shelf(source: String, count: Int): List<Article>? = when (source) {
        "inbox" -> memo("inbox:$count") { api.list(limit = count).articles }
        "saved" -> memo("saved:$count") { api.list(sort = "created", limit = count).articles }
        "random" -> memo("rand") { api.list(limit = 60).articles }?.shuffled()?.take(count)
        "favorites" -> memo("fav:$count") { api.list(favorites = 1, limit = count).articles }
        "archive" -> memo("arch:$count") { api.list(archived = 1, limit = count).articles }
        "notes" -> notes(count)
        "shortest" -> memo("short:$count") { api.list(sort = "shortest", limit = count).articles }
        "longest" -> memo("long:$count") { api.list(sort = "longest", limit = count).articles }
        else -> memo("inbox:$count") { api.list(limit = count).articles }
    }

    /**
     * This shares its key with shelf("notes", count), so both reuse one request.
     */
    suspend fun notes(count: Int): List<Article>? =
        memo("notes:$count") { api.list(kind = "note", sort = "updated", limit = count).articles }

    /**
     * Recent articles, falling back to `OfflineStore`'s cached index when the request fails.
     *
     * The request is still memoized first, so a failed call does not get retried by every
     * widget that asks for it.
     */
    suspend fun recent(count: Int, show: String = "all"): List<Article> {
        val offline: OfflineStore = PocketApp.get().offline
        // An unknown show value gives no kinds. The request then sends no kinds filter, and the
        // offline fallback is not narrowed.
        val kinds = RECENT_KINDS[show].orEmpty()

        memo<List<Article>>("recent:$count:$show") {
            val page = api.list(recent = 1, limit = count, kinds = kinds.joinToString(",").ifEmpty { null }).articles
            // Each scope keeps its own cache slot for the offline path.
            offline.cacheIndex("recent:$show", page)
            // This runs only on the first request for a key, so later hits on the memo do not
            // refresh the offline copies.
            page.forEach { offline.cacheArticle(it) }
            return@memo page
        }?.let { return it }

        // Offline (or the call threw): serve what was last cached for this scope.
        runCatching { offline.getIndex("recent:$show") }.getOrNull()?.let { return it }
        // Otherwise fall back to the unfiltered index, narrowed locally to this scope's kinds.
        val all = runCatching { offline.getIndex("recent:all") ?: offline.getIndex("recent") }.getOrNull()
            .orEmpty()
        // Entries with no kind count as "article". For example, with kinds [note], an entry whose
        // kind is null is dropped.
        return if (kinds.isEmpty()) all else all.filter { (it.kind ?: "article") in kinds }
    }

    /** Inbox and archive, both reads memoized. */
    suspend fun everything(): List<Article> =
        memo("all:inbox") { api.list().articles }.orEmpty() + memo("all:arch") { api.list(archived = 1).articles }.orEmpty()

    suspend fun highlights(count: Int): List<FeedHighlight>? =
        memo("hl:$count") { api.highlightFeed(limit = count, kind = "text").highlights }

    suspend fun randomHighlight(): FeedHighlight? =
        // asks the feed for a single random highlight; not memoized
        runCatching { api.highlightFeed(limit = 1, random = 1, kind = "text").highlights.firstOrNull() }
            .getOrElse { currentCoroutineContext().ensureActive(); null }

    suspend fun stats(): ArticleStats? = memo("stats") { api.articleStats() }

    suspend fun collections(): List<PocketCollection>? = memo("collections") { api.listCollections().collections }

    suspend fun lexicon(): List<LexiconEntry>? = memo("lexicon") { api.listLexicon().entries }

    /**
     * Drop every cached entry and cancel whatever is still in flight.
     */
    fun bust() {
        // Copy before clearing, because values is a live view and clear() would empty it before
        // the cancels run.
        val inflight = cache.values.toList()
        cache.clear()
        inflight.forEach { it.cancel() }
    }

    // ----- the one mechanism -----
    //
    // One Deferred per key, held behind one mutex. A second caller awaits the first caller's
    // round-trip instead of starting its own. Failures are swallowed and come back as null.
    // The `as? T` cast cannot actually fail: every key maps to exactly one block with one
    // return type.
    private val cache = mutableMapOf<String, Deferred<Any?>>()
    private val mutex = Mutex()

    @Suppress("UNCHECKED_CAST")
    private suspend fun <T : Any> memo(key: String, block: suspend () -> T): T? {
        val task = mutex.withLock {
            // The Deferred runs in scope, not in the caller, so a caller cancelled while awaiting
            // does not abort the shared fetch. A failure is stored as null and handed to every
            // later caller until bust() drops the key.
            cache.getOrPut(key) { scope.async(Dispatchers.IO) { runCatching { block() }.getOrNull() } }
        }
        // await() throws if the Deferred was cancelled, for example by bust(), and runCatching
        // turns that into null too; a caller that was itself cancelled (a rebind) stops instead.
        return runCatching { task.await() as? T }.getOrElse { currentCoroutineContext().ensureActive(); null }
    }
}
