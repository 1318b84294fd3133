// Stand-in for the app's backend: a small working replacement used by the run command and the tests.
package pocketserver

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.put

/**
 * The `/api/articles` route group: save (from HTML or a bare URL), list with the app's
 * filters, stats, and fetch one. Everything is scoped to the session's username.
 */
internal fun Router.articleRoutes(store: Store) {
    post("/api/articles") { req -> saveArticle(store, req) }

    get("/api/articles") { req ->
        val articles = ArticleQuery.apply(store.articles(req.username), req.query)
        Response.json { put("articles", JsonArray(articles.map { it.toJson() })) }
    }

    // Literal segments win over {id} in the router, so this is never taken for an id.
    get("/api/articles/stats") { req ->
        val all = store.articles(req.username)
        Response.json {
            put("inbox", all.count { !it.archived })
            put("archived", all.count { it.archived })
            put("favorites", all.count { it.isFavorite })
            put("total", all.size)
        }
    }

    get("/api/articles/{id}") { req ->
        val article = store.article(req.username, req.param("id")) ?: throw HttpError(404, "Not found")
        Response.json { put("article", article.toJson()) }
    }
}

/**
 * Saves `{"url", "html"?, "title"?}`. With HTML the page is extracted here; without it the
 * real backend would fetch the page, but this one has no network, so it keeps a URL-only
 * article. Saving a URL the user already has updates that article instead of adding a twin.
 */
private fun saveArticle(store: Store, req: Request): Response {
    val body = req.jsonBody()
    val uri = Urls.parseHttp(body.string("url")) ?: throw HttpError(400, "A valid http(s) url is required")
    val html = body.string("html")?.takeIf { it.isNotBlank() }
    val givenTitle = body.string("title")?.trim()?.ifEmpty { null }
    // Parse outside the store lock: it is the slow part and touches no shared state.
    val extracted = html?.let { Extractor.extract(it, uri, givenTitle) }
    val key = Urls.normalise(uri)
    val now = store.now()
    // Kept as it came, so that rescrape and enrich can read the page again.
    if (html != null) store.putPage(key, html)

    val saved = store.upsertArticle(
        req.username,
        existing = { old -> Urls.parseHttp(old.url)?.let(Urls::normalise) == key },
    ) { old ->
        val base = old ?: Article(
            id = store.newArticleId(),
            url = uri.toString(),
            siteName = uri.host,
            kind = Urls.kindFor(uri),
            createdAt = now,
        )
        val updated = if (extracted == null) {
            base.copy(title = givenTitle ?: base.title ?: Urls.fallbackTitle(uri))
        } else {
            val snapshotKey = "${base.id}.html"
            store.putSnapshot(snapshotKey, extracted.contentHtml)
            base.copy(
                title = extracted.title,
                siteName = extracted.siteName,
                byline = extracted.byline,
                excerpt = extracted.excerpt,
                leadImageUrl = extracted.leadImageUrl,
                publishedAt = extracted.publishedAt,
                canonicalUrl = extracted.canonicalUrl,
                wordCount = extracted.wordCount,
                toc = extracted.toc,
                text = extracted.text,
                snapshotKey = snapshotKey,
                scrapedAt = now,
            )
        }
        updated.copy(updatedAt = now)
    }
    return Response.json {
        put("article", saved.toJson())
        put("extractSource", if (extracted != null) "html" else "url")
    }
}

/** The list filters and sorts of `GET /api/articles`, kept apart so they read as one spec. */
object ArticleQuery {
    private const val DEFAULT_LIMIT = 200

    fun apply(all: List<Article>, q: Map<String, String>): List<Article> {
        val favorites = q["favorites"].isOn()
        val recent = q["recent"].isOn()
        val kinds = (listOfNotNull(q["kind"]) + q["kinds"].orEmpty().split(','))
            .map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        val needle = q["q"]?.trim().orEmpty()
        val archived = q["archived"]?.trim()?.takeIf { it.isNotEmpty() }?.isOn()

        val matching = all.filter { a ->
            // Favourites are shown whatever their archive state; otherwise archived=0/1 picks inbox or
            // archive, and neither given is the inbox.
            (if (favorites) a.isFavorite else a.archived == (archived ?: false)) &&
                (!recent || (a.readingProgress ?: 0.0) > 0.0) &&
                (kinds.isEmpty() || a.kind in kinds) &&
                (needle.isEmpty() || listOf(a.title, a.excerpt, a.siteName, a.url, a.text)
                    .any { it?.contains(needle, ignoreCase = true) == true })
        }
        // Reversed insertion order first, so the stable sorts below break timestamp ties newest-first.
        val newestFirst = matching.asReversed()
        val sorted = when (if (recent) "updated" else q["sort"]) {
            "updated" -> newestFirst.sortedByDescending { it.updatedAt }
            "shortest" -> newestFirst.sortedWith(compareBy(nullsLast<Int>()) { it.wordCount })
            "longest" -> newestFirst.sortedWith(compareBy(nullsLast(reverseOrder<Int>())) { it.wordCount })
            else -> newestFirst.sortedByDescending { it.createdAt }
        }
        val limit = q["limit"]?.trim()?.toIntOrNull()?.coerceAtLeast(0) ?: DEFAULT_LIMIT
        return sorted.take(limit)
    }

    private fun String?.isOn() = this == "1" || this.equals("true", ignoreCase = true)
}
