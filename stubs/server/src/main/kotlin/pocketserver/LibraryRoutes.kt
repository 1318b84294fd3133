// Stand-in for the app's backend: a small working replacement used by the run command and the tests.
package pocketserver

import java.security.MessageDigest
import java.text.Normalizer
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A user's named group of articles; [articleIds] in the order they were added. */
private class SavedCollection(val id: String, val owner: String, var name: String, val createdAt: Instant) {
    val articleIds = LinkedHashSet<String>()
}

/** A saved word: the request body as the app sent it, plus its id. */
private class LexiconItem(val owner: String, val json: JsonObject)

/**
 * The library's side routes: deleting an article, collections and their items, the word list (lexicon), and the
 * offline dictionary packs with their manifest. Collections and words live here, per server;
 * the packs are built once from [Dictionary].
 */
internal fun Router.libraryRoutes(store: Store) {
    val collections = LinkedHashMap<String, SavedCollection>()
    val lexicon = LinkedHashMap<String, LexiconItem>()
    val packs = DictPacks(Dictionary.load())

    // Callers hold the collections lock.
    fun owned(req: Request) = collections[req.param("id")]?.takeIf { it.owner == req.username }
        ?: throw HttpError(404, "Not found")
    fun name(req: Request) = req.jsonBody().string("name")?.trim()?.ifEmpty { null }
        ?: throw HttpError(400, "A name is required")
    // Articles deleted since they were added are neither listed nor counted.
    fun SavedCollection.articles() = articleIds.mapNotNull { store.article(owner, it) }
    fun SavedCollection.toJson() = buildJsonObject {
        put("id", id)
        put("name", name)
        put("itemCount", articles().size)
        put("createdAt", createdAt.stamp())
    }

    // The article's snapshot and original file go out of reach with it: their routes look it up first.
    delete("/api/articles/{id}") { req ->
        store.deleteArticle(req.username, req.param("id")) ?: throw HttpError(404, "Not found")
        Response.json { put("deleted", true) }
    }

    get("/api/collections") { req ->
        val mine = synchronized(collections) { collections.values.filter { it.owner == req.username }.map { it.toJson() } }
        Response.json { put("collections", JsonArray(mine)) }
    }
    post("/api/collections") { req ->
        val c = SavedCollection(UUID.randomUUID().toString(), req.username, name(req), store.now())
        Response.json { put("collection", synchronized(collections) { collections[c.id] = c; c.toJson() }) }
    }
    patch("/api/collections/{id}") { req ->
        val name = name(req)
        Response.json { put("collection", synchronized(collections) { owned(req).apply { this.name = name }.toJson() }) }
    }
    delete("/api/collections/{id}") { req ->
        synchronized(collections) { collections.remove(owned(req).id) }
        Response.json { put("ok", true) }
    }
    get("/api/collections/{id}/items") { req ->
        val articles = synchronized(collections) { owned(req).articles() }
        Response.json { put("articles", JsonArray(articles.map { it.toJson() })) }
    }
    post("/api/collections/{id}/items") { req ->
        val articleId = req.jsonBody().string("articleId") ?: throw HttpError(400, "articleId is required")
        store.article(req.username, articleId) ?: throw HttpError(404, "No such article")
        synchronized(collections) { owned(req).articleIds += articleId }
        Response.json { put("ok", true) }
    }
    delete("/api/collections/{id}/items/{articleId}") { req ->
        synchronized(collections) { owned(req).articleIds -= req.param("articleId") }
        Response.json { put("ok", true) }
    }

    get("/api/pocket/lexicon") { req ->
        // Newest first.
        val mine = synchronized(lexicon) { lexicon.values.filter { it.owner == req.username }.map { it.json } }
        Response.json { put("entries", JsonArray(mine.reversed())) }
    }
    post("/api/pocket/lexicon") { req ->
        val body = req.jsonBody()
        if (body.string("term").isNullOrBlank() || body.string("mode").isNullOrBlank()) throw HttpError(400, "term and mode are required")
        val id = UUID.randomUUID().toString()
        val entry = JsonObject(body + ("id" to JsonPrimitive(id)))
        synchronized(lexicon) { lexicon[id] = LexiconItem(req.username, entry) }
        Response.json { put("entry", entry) }
    }
    delete("/api/pocket/lexicon/{id}") { req ->
        synchronized(lexicon) {
            lexicon[req.param("id")]?.takeIf { it.owner == req.username } ?: throw HttpError(404, "Not found")
            lexicon.remove(req.param("id"))
        }
        Response.json { put("ok", true) }
    }

    get("/api/pocket/dicts/manifest") { Response.json(packs.manifest) }
    get("/api/pocket/dicts/{version}/{dictId}/{file}") { req ->
        val shard = packs.shard(req.param("version"), req.param("dictId"), req.param("file").removeSuffix(".json"))
            ?: throw HttpError(404, "Not found")
        Response.bytes(shard, "application/json; charset=utf-8")
    }
}

/**
 * The offline dictionary packs, derived from [dictionary]: pack `en` holds the dict `en`
 * (`word: [[pos, [sense, …]], …]`), and each other language `xx` a pack `xx` with the dicts
 * `xx-en` and `en-xx` (`word: [gloss, …]`). Every dict is split into the shards that the app's
 * DictStore reads, and the version is a hash of their contents.
 */
private class DictPacks(dictionary: Dictionary) {
    private val shards: Map<String, Map<String, ByteArray>>
    private val version: String
    val manifest: JsonObject

    init {
        val dicts = LinkedHashMap<String, Map<String, JsonElement>>()
        dicts["en"] = dictionary.entries.groupBy { it.word }.mapValues { (_, entries) ->
            JsonArray(entries.map { JsonArray(listOf(JsonPrimitive(it.pos), JsonArray(it.senses.map(::JsonPrimitive)))) })
        }
        for (lang in dictionary.languages.keys) {
            val from = LinkedHashMap<String, MutableSet<String>>()
            val into = LinkedHashMap<String, MutableSet<String>>()
            for (e in dictionary.entries) for (gloss in e.translations[lang].orEmpty()) {
                from.getOrPut(gloss) { LinkedHashSet() } += e.word
                into.getOrPut(e.word) { LinkedHashSet() } += gloss
            }
            dicts["$lang-en"] = from.mapValues { (_, g) -> JsonArray(g.map(::JsonPrimitive)) }
            dicts["en-$lang"] = into.mapValues { (_, g) -> JsonArray(g.map(::JsonPrimitive)) }
        }
        shards = dicts.mapValues { (_, words) ->
            words.entries.groupBy { shardOf(it.key) }
                .mapValues { (_, ws) -> JsonObject(ws.associate { it.key to it.value }).toString().toByteArray() }
        }
        val digest = MessageDigest.getInstance("SHA-256")
        shards.forEach { (id, s) -> s.forEach { (k, b) -> digest.update("$id/$k".toByteArray()); digest.update(b) } }
        version = digest.digest().take(6).joinToString("") { "%02x".format(it) }
        fun bytes(ids: List<String>) = ids.sumOf { id -> shards.getValue(id).values.sumOf { it.size.toLong() } }
        fun pack(label: String, ids: List<String>) = buildJsonObject {
            put("label", label)
            put("dicts", JsonArray(ids.map(::JsonPrimitive)))
            put("bytes", bytes(ids))
        }
        manifest = buildJsonObject {
            put("version", version)
            put("packs", buildJsonObject {
                put("en", pack("English definitions", listOf("en")))
                for ((code, name) in dictionary.languages) put(code, pack(name, listOf("$code-en", "en-$code")))
            })
            put("dicts", buildJsonObject {
                for ((id, s) in shards) put(id, buildJsonObject {
                    put("shards", buildJsonObject { for ((k, b) in s) put(k, b.size) })
                })
            })
        }
    }

    /** The JSON of one shard of the current [version]; null when any part is unknown. */
    fun shard(version: String, dictId: String, shard: String): ByteArray? =
        if (version == this.version) shards[dictId]?.get(shard) else null

    /**
     * The shard of a word as DictStore picks it: the first letter without accents if a–z, "u" and
     * the hex of its code point mod 16 for other letters, else "0".
     */
    private fun shardOf(word: String): String {
        val w = Normalizer.normalize(word.trim().lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")
        if (w.isEmpty()) return "0"
        val cp = w.codePointAt(0)
        return when {
            cp in 'a'.code..'z'.code -> cp.toChar().toString()
            Character.isLetter(cp) -> "u" + Integer.toHexString(cp % 16)
            else -> "0"
        }
    }
}
