// Stand-in for the app's backend: a small working replacement used by the run command and the tests.
package pocketserver

import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** One highlight as the feed lists it: its passage, the reader's note, and the article it is in. */
data class HomeFeedHighlight(
    val id: String,
    val owner: String,
    val articleId: String,
    val text: String,
    val note: String? = null,
    val kind: String = "text",
    val createdAt: Instant,
)

/** The highlights of every user, oldest first. */
class HomeFeedHighlights {
    private val all = CopyOnWriteArrayList<HomeFeedHighlight>()

    fun add(h: HomeFeedHighlight) {
        all += h
    }

    fun of(username: String): List<HomeFeedHighlight> = all.filter { it.owner == username }
}

/**
 * `GET /api/highlights?limit&random&kind`: the user's highlights of that kind, newest first (or
 * in random order with `random=1`), each with its article; those of deleted articles are left out.
 */
internal fun Router.homeFeedRoutes(store: Store, highlights: HomeFeedHighlights) {
    get("/api/highlights") { req ->
        val kind = req.query["kind"]?.ifBlank { null } ?: "text"
        val limit = req.query["limit"]?.toIntOrNull()?.coerceAtLeast(0) ?: 20
        val mine = highlights.of(req.username).filter { it.kind == kind }
            .mapNotNull { h -> store.article(req.username, h.articleId)?.let { h to it } }
            .sortedByDescending { it.first.createdAt }
        val picked = (if (req.query["random"] == "1") mine.shuffled() else mine).take(limit)
        Response.json {
            put("highlights", JsonArray(picked.map { (h, a) ->
                buildJsonObject {
                    put("id", h.id)
                    put("text", h.text)
                    putOpt("note", h.note)
                    put("kind", h.kind)
                    put("createdAt", h.createdAt.toString())
                    put("article", a.toJson())
                }
            }))
        }
    }
}
