// Stand-in for the app's backend: a small working replacement used by the run command and the tests.
package pocketserver

import java.security.SecureRandom
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.jsoup.Jsoup

/**
 * The reader's word look-up (define, translate) and the article translations, all answered
 * from [Dictionary]. A translation is made word by word from the article's snapshot: each text
 * block (a heading, paragraph, list item, quote or caption holding no other such block) becomes
 * one translated block, numbered in page order, and the blocks are served in chunks.
 */
internal fun Router.lookupRoutes(store: Store) {
    val glossary = Glossary(Dictionary.load())
    val translations = HashMap<String, Translation>() // "user/article/language" -> translation

    post("/api/pocket/lookup") { req ->
        val body = req.jsonBody()
        val text = body.string("text")?.trim()?.ifEmpty { null } ?: throw HttpError(400, "text is required")
        val example = body.string("context")?.let { sentenceWith(it, text) }
        when (body.string("mode")) {
            "define" -> {
                val entries = glossary.entries(text).ifEmpty { throw HttpError(404, "No entry for $text") }
                Response.json {
                    put("mode", "define")
                    put("headword", entries.first().word)
                    putOpt("partOfSpeech", POS[entries.first().pos] ?: entries.first().pos)
                    put("senses", JsonArray(entries.flatMap { it.senses }.map(::JsonPrimitive)))
                    putOpt("example", example)
                }
            }
            "translate" -> {
                val target = body.string("targetLang") ?: "English"
                val code = glossary.code(target) ?: throw HttpError(400, "No dictionary for $target")
                val g = glossary.gloss(text, code) ?: throw HttpError(404, "No entry for $text")
                Response.json {
                    put("mode", "translate")
                    put("headword", g.headword)
                    put("translation", g.glosses.joinToString(" · "))
                    put("sourceLang", g.sourceLang)
                    putOpt("example", example)
                }
            }
            else -> throw HttpError(400, "mode must be define or translate")
        }
    }

    fun article(req: Request) = store.article(req.username, req.param("id")) ?: throw HttpError(404, "Not found")
    fun blocks(a: Article): List<String> {
        val html = a.snapshotKey?.let(store::snapshot) ?: throw HttpError(409, "The article has no text to translate")
        return Jsoup.parseBodyFragment(html).select(BLOCKS).filter { it.select(BLOCKS).size == 1 }.map { it.text() }
    }
    fun code(lang: String?) = lang?.let(glossary::code) ?: throw HttpError(400, "No dictionary for $lang")
    fun key(req: Request, code: String) = "${req.username}/${req.param("id")}/$code"
    // Callers hold the translations lock.
    fun existing(req: Request): Translation {
        val code = glossary.code(req.param("lang")) ?: throw HttpError(404, "Not found")
        return translations[key(req, code)] ?: throw HttpError(404, "Not found")
    }
    fun make(req: Request, code: String, model: String): Translation {
        val t = glossary.translate(blocks(article(req)), code, glossary.name(code), model)
        synchronized(translations) { translations[key(req, code)] = t }
        return t
    }

    get("/api/articles/{id}/translations") { req ->
        article(req)
        val prefix = "${req.username}/${req.param("id")}/"
        val list = synchronized(translations) { translations.filterKeys { it.startsWith(prefix) }.values.map { it.meta() } }
        Response.json { put("translations", JsonArray(list)) }
    }
    // Asking again for a language already made answers the one kept.
    post("/api/articles/{id}/translations") { req ->
        val body = req.jsonBody()
        val code = code(body.string("lang"))
        val kept = synchronized(translations) { translations[key(req, code)] }
        val t = kept ?: make(req, code, body.string("model") ?: "balanced")
        Response.json(buildJsonObject { put("translation", t.meta()) }, if (kept == null) 201 else 200)
    }
    post("/api/articles/{id}/translations/estimate") { req ->
        val code = code(req.jsonBody().string("lang"))
        val words = blocks(article(req)).flatMap { WORD.findAll(it).map { m -> m.value }.toList() }
        Response.json {
            put("words", words.size)
            put("known", words.count { glossary.gloss(it, code) != null })
        }
    }
    // The model a later retranslation uses.
    patch("/api/articles/{id}/translations/{lang}") { req ->
        val model = req.jsonBody().string("model")?.ifBlank { null } ?: throw HttpError(400, "model is required")
        Response.json { put("translation", synchronized(translations) { existing(req).apply { this.model = model }.meta() }) }
    }
    delete("/api/articles/{id}/translations/{lang}") { req ->
        synchronized(translations) { translations.values.remove(existing(req)) }
        Response.json { put("ok", true) }
    }
    // Made again from the snapshot as it is now, e.g. after a rescrape.
    post("/api/articles/{id}/translations/{lang}/retranslate") { req ->
        val old = synchronized(translations) { existing(req) }
        val t = make(req, glossary.code(old.lang)!!, req.jsonBody().string("model") ?: old.model)
        Response.json { put("translation", t.meta()) }
    }
    get("/api/articles/{id}/translations/{lang}/chunks/{k}") { req ->
        val chunk = synchronized(translations) { existing(req).chunks.getOrNull(req.param("k").toIntOrNull() ?: -1) }
            ?: throw HttpError(404, "Not found")
        Response.json(chunk)
    }
    // Jobs end inside the request that starts them, so there is never a running one to stop.
    post("/api/articles/{id}/translations/{lang}/jobs/{job}/cancel") { req ->
        val t = synchronized(translations) { existing(req) }
        if (t.jobId != req.param("job")) throw HttpError(404, "Not found")
        Response.json {
            put("cancelled", false)
            put("status", t.status)
        }
    }
}

private const val BLOCKS = "h1, h2, h3, h4, h5, h6, p, li, blockquote, figcaption"
private val WORD = Regex("\\p{L}+(?:['’]\\p{L}+)*")
/** English endings and what a word's base ends in instead: "houses", "cities", "walked", "reading", "writing". */
private val ENDINGS = listOf("s" to "", "es" to "", "ies" to "y", "ed" to "", "d" to "", "ing" to "", "ing" to "e")
private val POS = mapOf("n" to "noun", "v" to "verb", "adj" to "adjective", "adv" to "adverb")
/** Blocks of at most this many words go into one chunk (a longer block makes a chunk of its own). */
private const val CHUNK_WORDS = 300
private val random = SecureRandom()

/** The sentence of [context] in which [word] stands, if it does. */
private fun sentenceWith(context: String, word: String): String? {
    val w = Regex("(?i)(?<![\\p{L}])" + Regex.escape(word) + "(?![\\p{L}])")
    return context.split(Regex("(?<=[.!?])\\s+")).map { it.trim() }.firstOrNull { w.containsMatchIn(it) }
}

/** One language of one article; [chunks] are `{k, blocks: [{i, text}]}`, i the block's place on the page. */
private class Translation(val lang: String, var model: String, val chunks: List<JsonObject>, val words: Int, val known: Int) {
    val jobId: String = (1..16).map { "0123456789abcdefghijklmnopqrstuvwxyz"[random.nextInt(36)] }.joinToString("")
    val createdAt: Instant = Instant.now()
    val status = "done"

    fun meta() = buildJsonObject {
        put("lang", lang)
        put("model", model)
        put("status", status)
        put("chunks", chunks.size)
        put("words", words)
        put("translatedWords", known)
        put("jobId", jobId)
        put("createdAt", createdAt.stamp())
    }
}

/** A word found in the dictionary: its [glosses] in the language asked for, and the language it is in. */
private class Gloss(val headword: String, val glosses: List<String>, val sourceLang: String)

/** Look-ups over [dictionary]: English words with their forms, and glosses into and out of English. */
private class Glossary(private val dictionary: Dictionary) {
    private val byWord = dictionary.entries.groupBy { it.word }

    /** The entries of [word], or of the word it is a form of ("houses", "walked", "reading"). */
    fun entries(word: String): List<Dictionary.Entry> {
        val w = word.trim().lowercase()
        val forms = listOf(w) + ENDINGS.filter { (end, _) -> w.length > end.length + 1 && w.endsWith(end) }
            .map { (end, base) -> w.dropLast(end.length) + base }
        return forms.firstNotNullOfOrNull { byWord[it] }.orEmpty()
    }

    /** "en" for English, else the dictionary's code of a language name or code; null when it has none. */
    fun code(lang: String): String? {
        val l = lang.trim()
        if (l.equals("English", ignoreCase = true) || l.equals("en", ignoreCase = true)) return "en"
        return dictionary.languages.entries.firstOrNull { it.key.equals(l, true) || it.value.equals(l, true) }?.key
    }

    fun name(code: String) = dictionary.languages[code] ?: "English"

    /** [word] in language [code]: out of English, or into English from whichever language has it. */
    fun gloss(word: String, code: String): Gloss? {
        if (code != "en") {
            val entries = entries(word)
            val glosses = entries.flatMap { it.translations[code].orEmpty() }.distinct()
            return if (glosses.isEmpty()) null else Gloss(entries.first().word, glosses, "English")
        }
        val w = word.trim().lowercase()
        for ((lang, name) in dictionary.languages) for (form in listOf(w, w.removeSuffix("s"), w.removeSuffix("es"))) {
            val english = dictionary.entries.filter { form in it.translations[lang].orEmpty() }.map { it.word }.distinct()
            if (english.isNotEmpty()) return Gloss(form, english, name)
        }
        return null
    }

    /** [blocks] into [code] word by word (unknown words stay as they are), chunked by [CHUNK_WORDS]. */
    fun translate(blocks: List<String>, code: String, lang: String, model: String): Translation {
        var words = 0
        var known = 0
        val chunks = mutableListOf<MutableList<JsonObject>>()
        var size = CHUNK_WORDS
        blocks.forEachIndexed { i, text ->
            if (text.isBlank()) return@forEachIndexed
            val count = WORD.findAll(text).count()
            val out = WORD.replace(text) { m ->
                val g = gloss(m.value, code)?.glosses?.first() ?: return@replace m.value
                known++
                if (m.value.first().isUpperCase()) g.replaceFirstChar { it.uppercase() } else g
            }
            words += count
            if (size + count > CHUNK_WORDS) { chunks += mutableListOf<JsonObject>(); size = 0 }
            size += count
            chunks.last() += buildJsonObject { put("i", i); put("text", out) }
        }
        val json = chunks.mapIndexed { k, b -> buildJsonObject { put("k", k); put("blocks", JsonArray(b)) } }
        return Translation(lang, model, json, words, known)
    }
}
