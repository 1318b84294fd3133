// Stand-in for the app's backend: a small working replacement used by the run command and the tests.
package pocketserver

import java.security.SecureRandom
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/** One table-of-contents entry; [depth] is 0 for the outermost level. */
data class TocEntry(val title: String, val anchor: String? = null, val page: Int? = null, val depth: Int = 0)

/**
 * A saved item. Immutable: updates go through [Store.updateArticle] with `copy(...)`, so a
 * reader never sees a half-written article. [text] is the extracted plain text, kept for
 * search only and never sent to the client.
 */
data class Article(
    val id: String,
    val url: String,
    val canonicalUrl: String? = null,
    val title: String? = null,
    val subtitle: String? = null,
    val byline: String? = null,
    val excerpt: String? = null,
    val siteName: String? = null,
    val leadImageUrl: String? = null,
    val publishedAt: String? = null,
    val wordCount: Int? = null,
    val notes: String? = null,
    val snapshotKey: String? = null,
    val kind: String? = "article",
    val pageCount: Int? = null,
    val readingProgress: Double? = null,
    val readingAnchor: String? = null,
    /** When the reader sent [readingProgress]; an older position arriving later is ignored. */
    val progressAt: Instant? = null,
    val fileSize: Long? = null,
    val scrapedAt: Instant? = null,
    val createdAt: Instant,
    val updatedAt: Instant = createdAt,
    val archived: Boolean = false,
    val isFavorite: Boolean = false,
    val toc: List<TocEntry> = emptyList(),
    val text: String? = null,
) {
    /** Minutes at 230 words a minute, rounded up; derived so it can never disagree with [wordCount]. */
    val readingTime: Int? get() = wordCount?.let { (it + 229) / 230 }
}

private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX").withZone(ZoneOffset.UTC)

/** The time stamp of every reply: UTC with milliseconds (`2026-01-02T08:49:07.470Z`), the form the app parses. */
fun Instant.stamp(): String = STAMP.format(this)

/**
 * All server state, in memory. Sessions and pairing codes live in concurrent maps; each
 * user's articles sit in an insertion-ordered map guarded by one lock, which is plenty for
 * a test server and keeps multi-step updates (find by URL, then replace) atomic.
 * [clock] is settable so a test can move time past a pairing code's expiry.
 */
class Store {
    @Volatile var clock: Clock = Clock.systemUTC()

    private val random = SecureRandom()
    private val sessions = ConcurrentHashMap<String, String>()          // token -> username
    private val pairingCodes = ConcurrentHashMap<String, PairingCode>()  // code -> who/until when
    private val articles = HashMap<String, LinkedHashMap<String, Article>>() // username -> id -> article
    private val snapshots = ConcurrentHashMap<String, String>()           // snapshotKey -> HTML
    private val pages = ConcurrentHashMap<String, String>()               // normalised URL -> page HTML
    private val files = ConcurrentHashMap<String, StoredFile>()           // article id -> uploaded file
    private val lock = Any()

    /** An uploaded original (PDF, EPUB, image) with the content type it came with. */
    class StoredFile(val bytes: ByteArray, val contentType: String)

    private class PairingCode(val username: String, val expiresAt: Instant)

    fun now(): Instant = clock.instant()

    // ---- sessions ----

    /** Creates a new session for [username] and returns its bearer token. */
    fun newSession(username: String): String {
        val bytes = ByteArray(24).also(random::nextBytes)
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        sessions[token] = username
        return token
    }

    fun userForToken(token: String): String? = sessions[token]

    fun endSession(token: String) {
        sessions.remove(token)
    }

    // ---- pairing codes ----

    /** Issues a fresh 6-digit code for [username], unique among the live codes. */
    fun issuePairingCode(username: String, ttl: Duration): String {
        val now = now()
        pairingCodes.values.removeIf { !it.expiresAt.isAfter(now) }
        while (true) {
            val code = "%06d".format(random.nextInt(1_000_000))
            if (pairingCodes.putIfAbsent(code, PairingCode(username, now.plus(ttl))) == null) return code
        }
    }

    /** Consumes [code] and returns its username, or null if it is unknown, used or expired. */
    fun redeemPairingCode(code: String): String? {
        // remove() is atomic, so two concurrent redeems of one code cannot both succeed.
        val entry = pairingCodes.remove(code.trim()) ?: return null
        return entry.username.takeIf { entry.expiresAt.isAfter(now()) }
    }

    // ---- articles ----

    fun newArticleId(): String = java.util.UUID.randomUUID().toString()

    /** The user's articles in insertion order (a snapshot copy, safe to filter and sort). */
    fun articles(username: String): List<Article> = synchronized(lock) {
        articles[username]?.values?.toList() ?: emptyList()
    }

    fun article(username: String, id: String): Article? = synchronized(lock) { articles[username]?.get(id) }

    fun putArticle(username: String, article: Article): Article = synchronized(lock) {
        articles.getOrPut(username) { LinkedHashMap() }[article.id] = article
        article
    }

    /** Atomically replaces the article [id] with [change] applied to it; null if it does not exist. */
    fun updateArticle(username: String, id: String, change: (Article) -> Article): Article? = synchronized(lock) {
        val map = articles[username] ?: return null
        val current = map[id] ?: return null
        change(current).also { map[id] = it }
    }

    /**
     * Inserts or updates under one lock: [existing] picks the article to update (if any),
     * [merge] builds the stored value from it. Used so two saves of one URL cannot race
     * into two articles.
     */
    fun upsertArticle(username: String, existing: (Article) -> Boolean, merge: (Article?) -> Article): Article =
        synchronized(lock) {
            val map = articles.getOrPut(username) { LinkedHashMap() }
            val merged = merge(map.values.firstOrNull(existing))
            map[merged.id] = merged
            merged
        }

    fun deleteArticle(username: String, id: String): Article? = synchronized(lock) { articles[username]?.remove(id) }

    // ---- snapshots (cleaned article HTML) ----

    fun putSnapshot(key: String, html: String) {
        snapshots[key] = html
    }

    fun snapshot(key: String): String? = snapshots[key]

    // ---- page cache (the pages as saved, re-read by rescrape and enrich) ----

    /** Keeps [html] as the newest copy of the page at [urlKey] (a [Urls.normalise] key). */
    fun putPage(urlKey: String, html: String) {
        pages[urlKey] = html
    }

    fun page(urlKey: String): String? = pages[urlKey]

    // ---- original files ----

    fun putFile(articleId: String, file: StoredFile) {
        files[articleId] = file
    }

    fun file(articleId: String): StoredFile? = files[articleId]
}
