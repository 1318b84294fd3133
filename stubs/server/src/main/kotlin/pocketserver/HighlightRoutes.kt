// Stand-in for the app's backend: a small working replacement used by the run command and the tests.
package pocketserver

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode
import java.nio.charset.StandardCharsets.UTF_8
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * A highlight: a quote of an article's text with its colour and note, or an image ("image" kind).
 * [id] may be the app's own: a highlight made offline keeps the id it was queued under.
 */
data class StoredHighlight(
    val id: String,
    val owner: String,
    val articleId: String,
    val text: String,
    val prefix: String? = null,
    val suffix: String? = null,
    val color: String? = null,
    val note: String? = null,
    val kind: String = "text",
    val page: Int? = null,
    val rects: JsonElement? = null,
    val image: Store.StoredFile? = null,
    val createdAt: Instant,
) {
    fun toJson(): JsonObject = buildJsonObject {
        put("id", id)
        put("articleId", articleId)
        put("text", text)
        putOpt("prefix", prefix)
        putOpt("suffix", suffix)
        putOpt("color", color)
        putOpt("note", note)
        put("kind", kind)
        putOpt("imageKey", image?.let { id })
        putOpt("page", page)
        putOpt("rects", rects)
        put("createdAt", createdAt.stamp())
    }
}

/** A public link to one article, made by the share route. */
private class SharedArticle(val owner: String, val articleId: String, val withHighlights: Boolean)

/** The marker colours of the reader page. */
private val HL_HEX = mapOf("yellow" to "#f4d03f", "green" to "#7dd87d", "blue" to "#7ec7e8", "pink" to "#f0a7c6")

/** The "clean" export preset; "plain" has no stylesheet. */
private const val CLEAN_CSS = "body{max-width:40em;margin:2em auto;padding:0 1em;font:17px/1.6 Georgia,serif;color:#222}" +
    "img{max-width:100%}blockquote{border-left:3px solid #d4af37;margin:1.2em 0;padding-left:1em}" +
    ".note{color:#666;font-style:italic}mark{padding:0 1px}"

/**
 * Highlights (list, create, edit, delete, images, and the feed across articles), public share
 * links, and exports of an article as HTML: both render from the stored snapshot and highlights.
 */
internal fun Router.highlightRoutes(store: Store) {
    val highlights = ConcurrentHashMap<String, StoredHighlight>()
    val shares = ConcurrentHashMap<String, SharedArticle>() // token -> article

    fun article(req: Request): Article = store.article(req.username, req.param("id")) ?: throw HttpError(404, "Not found")
    fun highlight(req: Request): StoredHighlight =
        highlights[req.param("id")]?.takeIf { it.owner == req.username } ?: throw HttpError(404, "Not found")
    fun ofArticle(a: Article, owner: String) =
        highlights.values.filter { it.owner == owner && it.articleId == a.id }.sortedWith(inArticleOrder(a))
    fun reply(h: StoredHighlight) = Response.json { put("highlight", h.toJson()) }
    fun imagePart(req: Request): Store.StoredFile {
        val part = req.formParts().firstOrNull { it.name == "image" } ?: throw HttpError(400, "An image part is required")
        return Store.StoredFile(part.bytes, part.contentType)
    }

    get("/api/articles/{id}/highlights") { req ->
        val a = article(req)
        Response.json { put("highlights", JsonArray(ofArticle(a, req.username).map { it.toJson() })) }
    }

    // A replayed create (the same id again) answers the highlight kept, so it is never doubled.
    post("/api/articles/{id}/highlights") { req ->
        val a = article(req)
        val body = req.jsonBody()
        val id = body.string("id") ?: UUID.randomUUID().toString()
        highlights[id]?.let { if (it.owner == req.username) return@post reply(it) else throw HttpError(409, "Id in use") }
        val h = StoredHighlight(
            id = id,
            owner = req.username,
            articleId = a.id,
            text = body.string("text") ?: throw HttpError(400, "text is required"),
            prefix = body.string("prefix"),
            suffix = body.string("suffix"),
            color = body.string("color"),
            note = body.string("note"),
            kind = body.string("kind") ?: "text",
            page = body.string("page")?.toIntOrNull(),
            rects = body["rects"]?.takeUnless { it is JsonNull },
            createdAt = store.now(),
        )
        highlights[id] = h
        reply(h)
    }

    // Absent and null fields stay as they are.
    patch("/api/highlights/{id}") { req ->
        val body = req.jsonBody()
        val h = highlight(req).let {
            it.copy(
                color = body.string("color") ?: it.color,
                note = body.string("note") ?: it.note,
                text = body.string("text") ?: it.text,
                prefix = body.string("prefix") ?: it.prefix,
                suffix = body.string("suffix") ?: it.suffix,
            )
        }
        highlights[h.id] = h
        reply(h)
    }

    delete("/api/highlights/{id}") { req ->
        highlights.remove(highlight(req).id)
        Response.json { put("ok", true) }
    }

    // Multipart part `image`: a new image highlight, or a new image for one.
    post("/api/articles/{id}/highlights/image") { req ->
        val a = article(req)
        val h = StoredHighlight(
            id = UUID.randomUUID().toString(), owner = req.username, articleId = a.id, text = "", kind = "image",
            image = imagePart(req), createdAt = store.now(),
        )
        highlights[h.id] = h
        reply(h)
    }

    put("/api/highlights/{id}/image") { req ->
        val h = highlight(req).copy(image = imagePart(req))
        highlights[h.id] = h
        reply(h)
    }

    get("/api/highlights/{id}/image") { req ->
        val image = highlight(req).image ?: throw HttpError(404, "No image")
        Response.bytes(image.bytes, image.contentType)
    }

    // The highlights of every article, newest first or shuffled (random=1), with their articles.
    get("/api/highlights") { req ->
        val kind = req.query["kind"] ?: "text"
        val mine = highlights.values.filter { it.owner == req.username && it.kind == kind }
        val ordered = if (req.query["random"].let { it != null && it != "0" }) mine.shuffled() else mine.sortedByDescending { it.createdAt }
        val limit = req.query["limit"]?.toIntOrNull()?.coerceAtLeast(0) ?: 20
        val feed = ordered.mapNotNull { h ->
            store.article(req.username, h.articleId)?.let { a -> JsonObject(h.toJson() + ("article" to a.toJson())) }
        }.take(limit)
        Response.json { put("highlights", JsonArray(feed)) }
    }

    // One link per article; sharing again keeps the link and takes the new highlights choice.
    post("/api/articles/{id}/share") { req ->
        val a = article(req)
        val body = req.jsonBody()
        val old = shares.entries.firstOrNull { it.value.owner == req.username && it.value.articleId == a.id }?.key
        if (body["enabled"]?.jsonPrimitive?.content != "true") {
            old?.let(shares::remove)
            return@post Response.json { put("enabled", false) }
        }
        val withHighlights = body["includeHighlights"]?.jsonPrimitive?.content == "true"
        val token = old ?: UUID.randomUUID().toString().replace("-", "")
        shares[token] = SharedArticle(req.username, a.id, withHighlights)
        val host = req.headers.getFirst("Host") ?: throw HttpError(400, "Host header required")
        Response.json {
            put("enabled", true)
            put("url", "http://$host/s/$token")
            put("token", token)
            put("shareHighlights", withHighlights)
        }
    }

    get("/s/{token}", auth = false) { req ->
        val share = shares[req.param("token")] ?: throw HttpError(404, "Not found")
        val a = store.article(share.owner, share.articleId) ?: throw HttpError(404, "Not found")
        val marks = if (share.withHighlights) ofArticle(a, share.owner) else emptyList()
        html(render(a, store, marks, "article", CLEAN_CSS))
    }

    // Scope "article": the snapshot with its highlights marked; "highlights": the quotes and notes.
    post("/api/articles/{id}/export") { req ->
        val a = article(req)
        val body = req.jsonBody()
        val scope = body.string("scope") ?: "article"
        if (scope != "article" && scope != "highlights") throw HttpError(400, "Unknown scope")
        val css = (if (body.string("preset") == "plain") "" else CLEAN_CSS) + body.string("css").orEmpty()
        html(render(a, store, ofArticle(a, req.username), scope, css))
    }
}

private fun html(page: String) = Response.bytes(page.toByteArray(UTF_8), "text/html; charset=utf-8")

/** Where each highlight stands in the article: a PDF's page, else its place in the text; ties by age. */
private fun inArticleOrder(a: Article): Comparator<StoredHighlight> {
    val text = a.text.orEmpty()
    fun norm(s: String?) = s.orEmpty().replace(Regex("\\s+"), " ").trim()
    fun at(h: StoredHighlight): Int {
        val from = norm(h.prefix).takeIf { it.isNotEmpty() }?.let { text.indexOf(it) }?.coerceAtLeast(0) ?: 0
        return text.indexOf(norm(h.text), from).takeIf { it >= 0 } ?: Int.MAX_VALUE
    }
    return compareBy<StoredHighlight>({ it.page ?: 0 }, { if (it.kind == "text") at(it) else Int.MAX_VALUE }, { it.createdAt })
}

/** The article as one HTML page with [css]: for [scope] "article" its snapshot with [marks] drawn in. */
private fun render(a: Article, store: Store, marks: List<StoredHighlight>, scope: String, css: String): String {
    val doc = Jsoup.parse("<!doctype html><html><head><meta charset=\"utf-8\"></head><body></body></html>")
    doc.title(a.title ?: a.url)
    doc.head().appendElement("style").appendChild(org.jsoup.nodes.DataNode(css))
    val body = doc.body()
    body.appendElement("h1").text(a.title ?: a.url)
    if (scope == "article") {
        val snapshot = a.snapshotKey?.let(store::snapshot) ?: throw HttpError(409, "No copy of the article to render")
        body.append(snapshot)
        for (h in marks) if (h.kind == "text") mark(body, h)
    } else {
        for (h in marks) {
            val quote = body.appendElement("blockquote")
            if (h.image != null) {
                quote.appendElement("img").attr("src", "data:${h.image.contentType};base64," + Base64.getEncoder().encodeToString(h.image.bytes))
            } else {
                quote.text(h.text)
            }
            h.note?.takeIf { it.isNotBlank() }?.let { body.appendElement("p").addClass("note").text(it) }
        }
    }
    return doc.outerHtml()
}

/** Wraps the first run of [h]'s text that lies within one text node in a mark of its colour. */
private fun mark(root: Element, h: StoredHighlight) {
    if (h.text.isEmpty()) return
    for (node in root.allElements.flatMap { it.textNodes() }) {
        val i = node.wholeText.indexOf(h.text)
        if (i < 0) continue
        val quote: TextNode = node.splitText(i)
        quote.splitText(h.text.length)
        val mark = Element("mark").attr("style", "background:" + (HL_HEX[h.color] ?: HL_HEX.getValue("yellow")))
        h.note?.takeIf { it.isNotBlank() }?.let { mark.attr("title", it) }
        quote.wrap(mark.outerHtml())
        return
    }
}
