// Stand-in for the app's backend: a small working replacement used by the run command and the tests.
package pocketserver

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.net.URLEncoder
import java.nio.charset.StandardCharsets.UTF_8
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

/** A page of a notebook; [content] is whatever JSON the app last sent, kept as sent. */
data class NotePage(
    val id: String,
    val owner: String,
    val notebookId: String,
    val title: String,
    val kind: String = "text",
    val content: JsonElement? = null,
    val updatedAt: Instant,
)

/** Notebook pages of every user, by page id. */
class NotePages {
    private val pages = ConcurrentHashMap<String, NotePage>()

    fun put(page: NotePage) {
        pages[page.id] = page
    }

    /** The page [id] if [username] owns it. */
    fun get(username: String, id: String): NotePage? = pages[id]?.takeIf { it.owner == username }

    /** The pages of a notebook. */
    fun of(notebookId: String): List<NotePage> = pages.values.filter { it.notebookId == notebookId }

    /** Atomically applies [change] to page [id]; null if [username] has no such page. */
    fun update(username: String, id: String, change: (NotePage) -> NotePage): NotePage? =
        pages.computeIfPresent(id) { _, p -> if (p.owner == username) change(p) else p }?.takeIf { it.owner == username }
}

/**
 * The notes routes the app calls: a new notebook (an article of kind "note" with its first
 * page), and reading and changing a page; and the notes web page the notes screen shows, with the
 * list of a notebook's pages that the page reads.
 */
internal fun Router.notesRoutes(store: Store, notes: NotePages) {
    post("/api/notes/notebooks") { req ->
        val title = req.jsonBody().string("title")?.trim()?.ifEmpty { null } ?: "Untitled note"
        val now = store.now()
        val id = store.newArticleId()
        val notebook = store.putArticle(
            req.username,
            Article(id = id, url = "note:$id", title = title, kind = "note", createdAt = now),
        )
        notes.put(NotePage(store.newArticleId(), req.username, id, title, updatedAt = now))
        Response.json { put("notebook", notebook.toJson()) }
    }

    // Open: the page's token stays in the URL's fragment, and its script sends it to the list below.
    get("/notes", auth = false) { req ->
        val id = URLEncoder.encode(req.query["id"].orEmpty(), UTF_8).replace("+", "%20")
        val page = NotePages::class.java.getResourceAsStream("/notes.html")!!.use { it.readAllBytes().decodeToString() }
        Response.bytes(page.replace("{{pages}}", "/api/notes/notebooks/$id/pages").toByteArray(UTF_8), "text/html; charset=utf-8")
    }

    get("/api/notes/notebooks/{id}/pages") { req ->
        val notebook = store.article(req.username, req.param("id"))?.takeIf { it.kind == "note" } ?: throw HttpError(404, "Not found")
        val pages = notes.of(notebook.id).filter { it.owner == req.username }.sortedWith(compareBy({ it.title }, { it.id }))
        Response.json { put("pages", JsonArray(pages.map { it.toJson() })) }
    }

    get("/api/notes/pages/{id}") { req ->
        val page = notes.get(req.username, req.param("id")) ?: throw HttpError(404, "Not found")
        Response.json { put("page", page.toJson()) }
    }

    // Absent or null fields stay as they are; pen ink is merged with the page's (see mergeInk).
    patch("/api/notes/pages/{id}") { req ->
        val body = req.jsonBody()
        val title = body.string("title")
        val content = body["content"]?.takeUnless { it is JsonNull }
        val page = notes.update(req.username, req.param("id")) { p ->
            p.copy(title = title ?: p.title, content = content?.let { mergeInk(p.content, it) } ?: p.content, updatedAt = store.now())
        } ?: throw HttpError(404, "Not found")
        Response.json { put("page", page.toJson()) }
    }
}

private fun NotePage.toJson(): JsonObject = buildJsonObject {
    put("id", id)
    put("notebookId", notebookId)
    put("title", title)
    put("kind", kind)
    putOpt("content", content)
}
