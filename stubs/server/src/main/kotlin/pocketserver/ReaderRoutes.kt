// Stand-in for the app's backend: a small working replacement used by the run command and the tests.
package pocketserver

import kotlinx.serialization.json.put
import java.net.URI
import java.nio.charset.StandardCharsets.ISO_8859_1
import java.nio.charset.StandardCharsets.UTF_8
import java.time.Instant

/**
 * What the reader asks about one article: its cleaned snapshot, a fuller reading of the page as
 * saved (rescrape for the text, enrich for the details), its reading position and notes, and the
 * original file of an upload, which the upload route stores.
 */
internal fun Router.readerRoutes(store: Store) {
    get("/api/articles/{id}/snapshot") { req ->
        val html = article(store, req).snapshotKey?.let(store::snapshot) ?: throw HttpError(404, "No snapshot")
        Response.bytes(html.toByteArray(UTF_8), "text/html; charset=utf-8")
    }

    // Reads the page again (the HTML sent, else the newest copy kept) and takes its text when it
    // has more words than the article holds, or when forced.
    post("/api/articles/{id}/rescrape") { req ->
        val body = req.jsonBody()
        val old = article(store, req)
        val uri = webUri(old)
        val html = body.string("html")?.takeIf { it.isNotBlank() }?.also { store.putPage(Urls.normalise(uri), it) }
            ?: savedPage(store, uri)
        val page = Extractor.extract(html, uri, null)
        val improved = body.string("force") == "true" || page.wordCount > (old.wordCount ?: 0)
        if (improved) store.updateArticle(req.username, old.id) { it.withContent(store, page) }
        Response.json {
            put("improved", improved)
            putOpt("wordCount", old.wordCount)
            put("newWordCount", page.wordCount)
        }
    }

    // Fills in from the saved page what the article lacks, keeping what it has; an article saved
    // without its page gets the text as well.
    post("/api/articles/{id}/enrich") { req ->
        val old = article(store, req)
        val uri = webUri(old)
        val page = Extractor.extract(savedPage(store, uri), uri, null)
        val enriched = store.updateArticle(req.username, old.id) { a ->
            (if (a.snapshotKey == null) a.withContent(store, page) else a).copy(
                title = a.title.takeUnless { it == null || it == Urls.fallbackTitle(uri) } ?: page.title,
                siteName = a.siteName ?: page.siteName,
                byline = a.byline ?: page.byline,
                excerpt = a.excerpt ?: page.excerpt,
                leadImageUrl = a.leadImageUrl ?: page.leadImageUrl,
                publishedAt = a.publishedAt ?: page.publishedAt,
                canonicalUrl = a.canonicalUrl ?: page.canonicalUrl,
                updatedAt = store.now(),
            )
        } ?: throw HttpError(404, "Not found")
        Response.json { put("article", enriched.toJson()) }
    }

    // Absent and null fields leave the article as it is; `toggle` ("favorite" or "archived") flips
    // that flag. A position older than the one kept (a queued write replayed late) is dropped.
    patch("/api/articles/{id}") { req ->
        val body = req.jsonBody()
        val toggle = body.string("toggle")
        val progress = body.string("readingProgress")?.toDoubleOrNull()
        val anchor = body.string("readingAnchor")
        val at = body.string("progressAt")?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: store.now()
        val updated = store.updateArticle(req.username, req.param("id")) { a ->
            val moves = (progress != null || anchor != null) && (a.progressAt == null || !at.isBefore(a.progressAt))
            a.copy(
                readingProgress = if (moves && progress != null) progress else a.readingProgress,
                readingAnchor = if (moves && anchor != null) anchor else a.readingAnchor,
                progressAt = if (moves) at else a.progressAt,
                notes = body.string("notes") ?: a.notes,
                title = body.string("title") ?: a.title,
                isFavorite = a.isFavorite != (toggle == "favorite"),
                archived = a.archived != (toggle == "archived"),
                leadImageUrl = body.string("leadImageUrl") ?: a.leadImageUrl,
                updatedAt = store.now(),
            )
        } ?: throw HttpError(404, "Not found")
        Response.json { put("article", updated.toJson()) }
    }

    get("/api/articles/{id}/file") { req ->
        val file = store.file(article(store, req).id) ?: throw HttpError(404, "No original file")
        Response.bytes(file.bytes, file.contentType)
    }

    // Multipart part `file`: the kind comes from its content type, the title from its name.
    post("/api/articles/upload") { req ->
        val part = req.formParts().firstOrNull { it.name == "file" } ?: throw HttpError(400, "A file part is required")
        val type = part.contentType.substringBefore(';').trim().lowercase()
        val kind = when {
            type == "application/pdf" -> "pdf"
            type == "application/epub+zip" -> "epub"
            type.startsWith("image/") -> "image"
            else -> throw HttpError(415, "Only PDF, EPUB and image files can be uploaded")
        }
        val name = part.filename?.substringAfterLast('/')?.trim()?.ifEmpty { null } ?: "Untitled"
        val id = store.newArticleId()
        store.putFile(id, Store.StoredFile(part.bytes, type))
        val article = store.putArticle(
            req.username,
            Article(
                id = id,
                url = "file:$name",
                title = name.substringBeforeLast('.').ifEmpty { name },
                kind = kind,
                fileSize = part.bytes.size.toLong(),
                createdAt = store.now(),
            ),
        )
        Response.json { put("article", article.toJson()) }
    }
}

private fun article(store: Store, req: Request): Article =
    store.article(req.username, req.param("id")) ?: throw HttpError(404, "Not found")

private fun webUri(a: Article): URI = Urls.parseHttp(a.url) ?: throw HttpError(400, "Only web pages can be read again")

private fun savedPage(store: Store, uri: URI): String =
    store.page(Urls.normalise(uri)) ?: throw HttpError(409, "No copy of the page has been saved")

/** The article with the text of [page]: its snapshot, words and contents. */
private fun Article.withContent(store: Store, page: Extracted): Article {
    val key = "$id.html"
    store.putSnapshot(key, page.contentHtml)
    val now = store.now()
    return copy(snapshotKey = key, text = page.text, wordCount = page.wordCount, toc = page.toc, scrapedAt = now, updatedAt = now)
}

/** One part of a multipart/form-data body. */
class FormPart(val name: String?, val filename: String?, val contentType: String, val bytes: ByteArray)

/** The parts of a multipart/form-data body; bytes map 1:1 through ISO-8859-1, so files come through whole. */
fun Request.formParts(): List<FormPart> {
    val boundary = Regex("boundary=\"?([^\";]+)\"?").find(headers.getFirst("Content-Type").orEmpty())
        ?.groupValues?.get(1) ?: throw HttpError(400, "Expected multipart/form-data")
    return String(body, ISO_8859_1).split("--$boundary").drop(1).takeWhile { !it.startsWith("--") }.mapNotNull { raw ->
        val part = raw.removePrefix("\r\n")
        val split = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
        // Header values such as file names arrive as UTF-8.
        val head = String(part.substring(0, split).toByteArray(ISO_8859_1), UTF_8).lines()
        fun header(n: String) = head.firstOrNull { it.startsWith("$n:", ignoreCase = true) }?.substringAfter(':')?.trim()
        val disposition = header("Content-Disposition").orEmpty()
        fun attr(n: String) = Regex("\\b$n=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
        FormPart(
            attr("name"),
            attr("filename"),
            header("Content-Type") ?: "application/octet-stream",
            part.substring(split + 4).removeSuffix("\r\n").toByteArray(ISO_8859_1),
        )
    }
}
