// Stand-in for the app's backend: a small working replacement used by the run command and the tests.
package pocketserver

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

/** An article's ink, as merged by [mergeInk]. */
private class StoredInk(val data: JsonElement, val updatedAt: Instant)

/**
 * Pen routes: reading a handwritten page's picture (Debian's `tesseract-ocr`, run as a process),
 * and each article's ink document, merged with the copy kept on every write.
 */
internal fun Router.inkRoutes(store: Store, notes: NotePages) {
    val inks = ConcurrentHashMap<String, StoredInk>()

    // Multipart part `image`: the page's writing, black on white.
    post("/api/notes/pages/{id}/recognize") { req ->
        notes.get(req.username, req.param("id")) ?: throw HttpError(404, "Not found")
        val image = req.formParts().firstOrNull { it.name == "image" } ?: throw HttpError(400, "An image part is required")
        Response.json { put("text", recognise(image.bytes)) }
    }

    get("/api/articles/{id}/ink") { req ->
        val id = store.article(req.username, req.param("id"))?.id ?: throw HttpError(404, "Not found")
        val ink = inks["${req.username}/$id"]
        Response.json {
            putOpt("data", ink?.data)
            putOpt("updatedAt", ink?.updatedAt?.stamp())
        }
    }

    put("/api/articles/{id}/ink") { req ->
        val id = store.article(req.username, req.param("id"))?.id ?: throw HttpError(404, "Not found")
        val data = req.jsonBody()["data"] as? JsonObject ?: throw HttpError(400, "data must be an object")
        val ink = inks.compute("${req.username}/$id") { _, kept -> StoredInk(mergeInk(kept?.data, data), store.now()) }!!
        Response.json {
            put("data", ink.data)
            put("updatedAt", ink.updatedAt.stamp())
        }
    }
}

/**
 * [incoming] laid over [kept] when both are pen ink (`{"v":2, "pages":{page:[stroke…]},
 * "del":{id:…}}`): every stroke of either copy, page by page, less those that either copy has
 * rubbed out, so writing from two devices adds up; other keys from [incoming], else from [kept]. Anything
 * else simply replaces what was kept.
 */
internal fun mergeInk(kept: JsonElement?, incoming: JsonElement): JsonElement {
    if (!isPenInk(kept) || !isPenInk(incoming)) return incoming
    val copies = listOf(kept as JsonObject, incoming as JsonObject)
    val del = JsonObject(copies.fold(emptyMap()) { all, c -> all + c.part("del") })
    val pages = copies.flatMap { it.part("pages").keys }.toSet().associateWith { page ->
        val strokes = LinkedHashMap<String, JsonElement>()
        for (c in copies) for (s in c.part("pages")[page] as? JsonArray ?: emptyList()) {
            val id = (s as? JsonObject)?.string("id") ?: continue
            if (id !in del) strokes.putIfAbsent(id, s)
        }
        JsonArray(strokes.values.toList())
    }
    return JsonObject(kept + incoming + mapOf("pages" to JsonObject(pages), "del" to del))
}

private fun isPenInk(e: JsonElement?): Boolean = ((e as? JsonObject)?.get("v") as? JsonPrimitive)?.content == "2"

private fun JsonObject.part(key: String): JsonObject = this[key] as? JsonObject ?: JsonObject(emptyMap())

/** The text tesseract reads in an image, trimmed; empty when it reads none. */
private fun recognise(image: ByteArray): String {
    val file = File.createTempFile("page", ".png")
    try {
        file.writeBytes(image)
        val process = ProcessBuilder("tesseract", file.path, "stdout")
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        val text = process.inputStream.bufferedReader().use { it.readText() }
        check(process.waitFor() == 0) { "tesseract failed" }
        return text.trim()
    } finally {
        file.delete()
    }
}
