/*
 * Stores downloaded dictionary shards under the app's files directory and answers define and
 * translate lookups from them without a network connection. installed.json records what each pack
 * holds; installed() reads that record and, when it is absent, treats an old-layout manifest as
 * installed en and es packs. fetchCatalog reads the server manifest into a Catalog, and
 * downloadPack uses it to fetch every shard of a pack before rewriting the record and pruning
 * shards the new catalog dropped. Lookups normalise the term, pick one shard file by its first
 * character and try exact, accent-stripped and suffix-reduced keys. They end with a scan of the
 * whole shard. Parsed shards sit in a six-entry cache that is only touched while the instance lock
 * is held.
 */
package app.welmevo.pocket.data.offline

import android.content.Context
import android.util.Log
import java.io.File
import java.text.Normalizer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads, stores and queries word dictionaries on the phone, so define/translate work offline.
 * Data lives in filesDir:
 *
 *   offline/dicts/installed.json       { packId: { version, bytes, dicts: { dictId: [shards] } } }
 *   offline/dicts/<dictId>/<s>.json    one file per existing shard: { word: [...] }
 *
 * A pack owns one or more dicts (e.g. es owns es-en + en-es).
 */
class DictStore(context: Context) {
    private val json = Json { ignoreUnknownKeys = true }
    private val root = File(File(context.filesDir, "offline"), "dicts").apply { mkdirs() }
    /** Downloaded packs + the shards held per dict. */
    data class Installed(val version: String, val dicts: Map<String, List<String>>, val bytes: Long)
    private val installedFile = File(root, "installed.json")
    private val legacyManifest = File(root, "manifest.json") // manifest of the old layout

    // Small in-memory LRU of parsed shards so repeated lookups skip the disk read + JSON parse.
    private val shardLru =
        object : LinkedHashMap<String, JsonObject>(8, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, JsonObject>?) =
                size > 6
        }

    /**
     * Rejects ids that would not sit directly under root. For example "es-en" passes, but "a/b" or
     * "../x" throws IllegalArgumentException because the canonical parent differs.
     */
    private fun dictDir(dictId: String): File {
        val dir = File(root, dictId)
        require(dir.canonicalFile.parentFile == root.canonicalFile) { "invalid dictionary id $dictId" }
        return dir
    }

    /**
     * Applies the same directory check to the shard name within its dict directory. It throws
     * IllegalArgumentException for a shard such as "x/y".
     */
    private fun shardFile(dictId: String, shard: String): File {
        val dir = dictDir(dictId)
        val f = File(dir, "$shard.json")
        require(f.canonicalFile.parentFile == dir.canonicalFile) { "invalid shard $shard for $dictId" }
        return f
    }

    @Synchronized
    fun installed(): Map<String, Installed> {
        // An existing installed.json always wins, even if it is corrupt. Unparseable content
        // yields an empty map instead of falling back to the legacy manifest. Missing fields
        // default to "", no dicts and 0 bytes.
        if (installedFile.exists()) {
            return runCatching {
                json.parseToJsonElement(installedFile.readText()).jsonObject.mapValues { (_, v) ->
                    val o = v.jsonObject
                    Installed(
                        version = o["version"]?.jsonPrimitive?.content ?: "",
                        dicts = (o["dicts"]?.jsonObject ?: emptyMap()).mapValues { (_, s) ->
                            s.jsonArray.map { it.jsonPrimitive.content }
                        },
                        bytes = o["bytes"]?.jsonPrimitive?.longOrNull ?: 0,
                    )
                }
            }.getOrElse { emptyMap() }
        }
        // Treat an install from the old layout as the en and es packs so nobody has to re-download.
        if (legacyManifest.exists()) {
            // The legacy layout has no shard list, so every possible shard name is assumed. The
            // size is measured from the files actually on disk.
            return mapOf(
                "en" to Installed("legacy", mapOf("en" to ALL_SHARDS), installedSize(listOf("en"))),
                "es" to Installed("legacy", mapOf("es-en" to ALL_SHARDS, "en-es" to ALL_SHARDS),
                    installedSize(listOf("es-en", "en-es"))),
            )
        }
        return emptyMap()
    }

    /**
     * Sums the lengths of every file under each dict directory. A missing directory has no files,
     * so it adds 0.
     */
    private fun installedSize(ids: List<String>) =
        ids.sumOf { id -> File(root, id).walkTopDown().filter { f -> f.isFile }.sumOf { it.length() } }

    @Synchronized
    private fun saveInstalled(map: Map<String, Installed>) {
        val obj = buildJsonObject {
            for ((packId, p) in map) {
                put(packId, buildJsonObject {
                    put("version", p.version)
                    put("bytes", p.bytes)
                    put("dicts", buildJsonObject {
                        for ((d, shards) in p.dicts) put(d, JsonArray(shards.map { JsonPrimitive(it) }))
                    })
                })
            }
        }
        // Writes a temp file and then renames it, so a crash mid-write does not leave a truncated
        // installed.json. If rename cannot replace the existing file, the old one is deleted and
        // the rename retried.
        val tmp = File(root, "installed.json.tmp")
        tmp.writeText(obj.toString())
        if (!tmp.renameTo(installedFile)) {
            installedFile.delete()
            tmp.renameTo(installedFile)
        }
        // Once a new-format record exists, the legacy manifest is removed so installed() never
        // falls back to it again.
        legacyManifest.delete()
    }

    /**
     * Legacy installs count too, because installed() synthesises packs for them.
     */
    fun isDownloaded(): Boolean = installed().isNotEmpty()

    data class Pack(val id: String, val label: String, val dicts: List<String>, val bytes: Long, val downloadBytes: Long)

    /** Fetch the catalog: which packs exist, their dicts, shards and sizes. */
    fun fetchCatalog(okhttp: OkHttpClient, serverBase: String): Catalog {
        // Throws on a non-2xx response, an empty body or malformed JSON. Only the keys of each
        // dict's "shards" object are kept; their values are ignored.
        val man = json.parseToJsonElement(
            fetch(okhttp, serverBase.removeSuffix("/") + "/api/pocket/dicts/manifest"),
        ).jsonObject
        val packs = (man["packs"]?.jsonObject ?: emptyMap()).map { (id, v) ->
            val p = v.jsonObject
            Pack(
                id = id,
                label = p["label"]?.jsonPrimitive?.content ?: id,
                dicts = p["dicts"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList(),
                bytes = p["bytes"]?.jsonPrimitive?.longOrNull ?: 0,
                downloadBytes = p["downloadBytes"]?.jsonPrimitive?.longOrNull ?: 0,
            )
        }
        val dicts = (man["dicts"]?.jsonObject ?: emptyMap()).mapValues { (_, d) ->
            d.jsonObject["shards"]?.jsonObject?.keys?.toList() ?: emptyList()
        }
        // The catalog version later becomes a path segment of every shard URL in downloadPack.
        return Catalog(man["version"]?.jsonPrimitive?.content ?: "", packs, dicts)
    }

    /** Download (or update) one pack: fetch each needed shard for its dicts, then record it. */
    fun downloadPack(
        okhttp: OkHttpClient,
        serverBase: String,
        catalog: Catalog,
        packId: String,
        onProgress: (done: Int, total: Int) -> Unit,
    ) {
        // The pack must be in the catalog passed in; otherwise IllegalStateException is thrown
        // before anything is fetched.
        val pack = catalog.packs.firstOrNull { it.id == packId } ?: error("unknown dictionary $packId")
        // Builds one job per shard of each of the pack's dicts. A pack with es-en at 2 shards and
        // en-es at 3 gives 5 jobs; a dict missing from the catalog adds none.
        val jobs = pack.dicts.flatMap { d -> (catalog.shards[d] ?: emptyList()).map { d to it } }
        val base = serverBase.removeSuffix("/") + "/api/pocket/dicts/${catalog.version}"
        // Progress is reported on the calling thread: (0, n) first, then (i+1, n) after each shard
        // is written.
        onProgress(0, jobs.size)
        // Fetch the new shards first (overwriting any same-path files); anything that existed under the
        // old catalog but isn't in the new one is stale and removed only after everything downloads.
        jobs.forEachIndexed { i, (dictId, shard) ->
            val f = shardFile(dictId, shard)
            f.parentFile?.mkdirs()
            // Downloads run outside the lock, so lookups can continue. A failed fetch throws here,
            // leaving installed.json untouched and earlier shards already overwritten.
            val body = fetch(okhttp, "$base/$dictId/$shard.json")
            // The temp file plus rename keeps partial bodies off the shard path. The cache may
            // still serve the old parsed shard until it is cleared below.
            val tmp = File(f.parentFile, "${f.name}.tmp")
            tmp.writeText(body)
            if (!tmp.renameTo(f)) {
                f.delete()
                tmp.renameTo(f)
            }
            onProgress(i + 1, jobs.size)
        }
        // The record read, prune and rewrite happen under one lock, so a concurrent removePack or
        // download cannot interleave with them.
        synchronized(this) {
            val all = installed().toMutableMap()
            // Only shards listed in the previous record but absent from the new catalog are
            // deleted. A first-time install has no entry, so nothing is pruned.
            all[packId]?.dicts?.forEach { (d, old) ->
                val now = (catalog.shards[d] ?: emptyList()).toSet()
                old.filterNot { it in now }.forEach { s -> shardFile(d, s).delete() }
            }
            // The recorded size is the catalog's pack.bytes, not a measurement of the files
            // written.
            all[packId] = Installed(catalog.version, pack.dicts.associateWith { catalog.shards[it] ?: emptyList() }, pack.bytes)
            saveInstalled(all)
            // Clearing the cache makes the next lookup reread the freshly written shard files.
            shardLru.clear()
        }
        Log.d(TAG, "downloaded dictionary $packId (${jobs.size} shards)")
    }

    private fun fetch(
        okhttp: OkHttpClient,
        url: String,
    ): String {
        // execute() blocks the calling thread and throws on network failure. `use` closes the
        // response on both the success and the error path.
        okhttp.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code} for $url")
            return resp.body?.string() ?: error("Empty body for $url")
        }
    }

    @Synchronized
    fun removePack(packId: String) {
        val all = installed().toMutableMap()
        // This is a no-op when the pack is not recorded. The record is saved before files are
        // deleted, so an interrupted removal leaves stray files but no pack listed.
        val p = all.remove(packId) ?: return
        saveInstalled(all)
        // Dict ids that fail the directory check are skipped instead of aborting the loop.
        for (d in p.dicts.keys) runCatching { dictDir(d) }.getOrNull()?.deleteRecursively()
        shardLru.clear()
    }

    /** Define an English word (the en dictionary). Null if not installed or not found. */
    fun define(term: String): DictDefinition? {
        val (headword, groups) = lookup("en", term, ::englishForms) ?: return null
        val firstGroup = groups.firstOrNull()?.jsonArray ?: return null
        // The part of speech comes only from element 0 of the first group, even when later groups
        // contribute senses.
        val pos = spellOutPos(firstGroup.getOrNull(0)?.jsonPrimitive?.content)
        val senses = mutableListOf<String>()
        // Collects senses from element 1 of each group, in order, stopping at 5 in total. Groups
        // that are not arrays, or that lack an array at index 1, are skipped.
        for (g in groups) {
            for (s in ((g as? JsonArray)?.getOrNull(1) as? JsonArray) ?: continue) {
                senses += s.jsonPrimitive.content
                if (senses.size >= 5) break
            }
            if (senses.size >= 5) break
        }
        if (senses.isEmpty()) return null
        return DictDefinition(headword = headword, partOfSpeech = pos, senses = senses)
    }

    /**
     * Translate a word with the installed dictionaries:
     *   target is not English → look the English word up in en-<target>;
     *   target is English → try each installed <lang>-en dict in turn.
     * Returns the gloss text plus the source language name (so the caller can label it).
     */
    fun translate(
        term: String,
        targetLang: String?,
    ): DictTranslation? {
        // A null or unrecognised target defaults to English: "Spanish" gives "es", "fr" stays
        // "fr", and "Klingon" becomes "en".
        val code = langCode(targetLang) ?: "en"
        val tries: List<Triple<String, (String) -> List<String>, String>> =
            if (code != "en") {
                listOf(Triple("en-$code", { w: String -> englishForms(w) }, "English"))
            } else {
                // Each installed pack other than en becomes a <pack>-en attempt, so packs en and
                // es give only es-en. Only es gets Spanish form reduction; others match the word
                // as given. The label is the LANG_CODES name when known, else the code.
                installed().keys.filter { it != "en" }.map { lp ->
                    Triple(
                        "$lp-en",
                        { w: String -> if (lp == "es") spanishForms(w) else listOf(w) },
                        LANG_CODES.entries.firstOrNull { it.value == lp }?.key ?: lp,
                    )
                }
            }
        // The first dictionary that yields any gloss wins. A missing shard or a miss moves on to
        // the next try.
        for ((dictId, forms, sourceLang) in tries) {
            val (headword, groups) = lookup(dictId, term, forms) ?: continue
            // Here each group is expected to be a plain string. Non-primitive entries throw inside
            // runCatching and are dropped, and at most 4 are joined with " · ".
            val glosses = groups.mapNotNull { g -> runCatching { g.jsonPrimitive.content }.getOrNull() }.take(4)
            if (glosses.isNotEmpty()) {
                return DictTranslation(headword = headword, translation = glosses.joinToString(" · "), sourceLang = sourceLang)
            }
        }
        return null
    }

    data class DictDefinition(val headword: String, val partOfSpeech: String?, val senses: List<String>)
    data class DictTranslation(val headword: String, val translation: String, val sourceLang: String)
    class Catalog(val version: String, val packs: List<Pack>, val shards: Map<String, List<String>>)

    /** Look `term` up in `dictId`, trying the word itself then morphological forms. */
    private fun lookup(
        dictId: String,
        term: String,
        forms: (String) -> List<String>,
    ): Pair<String, JsonArray>? {
        /**
         * For example, "  Árbol " gives raw "árbol" and w "arbol". The shard is chosen from w, so
         * it is "a".
         */
        val raw = term.trim().lowercase()
        if (raw.isEmpty()) return null
        val w = normalize(raw)
        if (w.isEmpty()) return null
        loadShard(dictId, shardOf(w))?.let { shard ->
            lookupHit(shard, raw)?.let { return it }
            if (w != raw) lookupHit(shard, w)?.let { return it }
            // Forms are derived from the accent-stripped word. Candidates shorter than 2
            // characters are never looked up.
            for (cand in forms(w)) if (cand.length >= 2) lookupHit(shard, cand)?.let { return it }
            // As a last resort, every headword in the shard is normalised and compared, so a
            // stored "Éclair" matches "eclair". The stored headword is returned. This costs a pass
            // over the whole shard.
            val wanted = HashSet<String>().apply {
                add(w)
                forms(w).forEach { if (it.length >= 2) add(it) }
            }
            for ((headword, v) in shard) {
                val arr = v as? JsonArray ?: continue
                if (normalize(headword.lowercase()) in wanted) return headword to arr
            }
        }
        return null
    }

    /**
     * Only array values count as entries; any other JSON value under the key is treated as a miss.
     */
    private fun lookupHit(shard: JsonObject, key: String): Pair<String, JsonArray>? {
        val v = shard[key]
        return if (v is JsonArray) key to v else null
    }

    @Synchronized
    private fun loadShard(dictId: String, shard: String): JsonObject? {
        val memKey = "$dictId/$shard"
        shardLru[memKey]?.let { return it }
        val f = shardFile(dictId, shard)
        if (!f.exists()) return null
        // A missing or unparseable file returns null and is not cached, so it is read again on the
        // next lookup.
        val obj = runCatching { json.parseToJsonElement(f.readText()).jsonObject }.getOrNull() ?: return null
        shardLru[memKey] = obj
        return obj
    }

    // English forms: reverse common suffixes (ies→y, es, s, ing, ed, er, est + e-restore /
    // consonant-undouble). Candidates are exact-tried against the dictionary.
    internal fun englishForms(w: String): List<String> {
        // The LinkedHashSet drops duplicates and keeps insertion order. For example, "cities"
        // gives city, citi, citie, and "stopped" gives stopp, stoppe, stop.
        val out = LinkedHashSet<String>()
        fun f(s: String) { if (s.length >= 2) out.add(s) }
        if (w.endsWith("ies")) f(w.dropLast(3) + "y")
        if (w.endsWith("es")) f(w.dropLast(2))
        if (w.endsWith("s") && !w.endsWith("ss")) f(w.dropLast(1))
        for (suf in listOf("ing", "ed", "er", "est")) if (w.endsWith(suf)) {
            val base = w.dropLast(suf.length)
            f(base); f(base + "e")
            if (base.length >= 2 && base[base.length - 1] == base[base.length - 2]) f(base.dropLast(1))
        }
        return out.toList()
    }

    // Spanish forms: reverse common verb endings to an infinitive, plus plain noun/adjective plurals.
    internal fun spanishForms(w: String): List<String> {
        // Plural stripping comes first. For example, "casas" gives "cas" then "casa" before verb
        // endings are tried.
        val out = LinkedHashSet<String>()
        fun f(s: String) { if (s.length >= 2) out.add(s) }
        if (w.endsWith("es")) f(w.dropLast(2))
        if (w.endsWith("s")) f(w.dropLast(1))
        // Endings are sorted longest first, so stems from the most specific ending come earlier in
        // the result.
        val ends = listOf(
            "ariamos", "eriamos", "iriamos", "aremos", "eremos", "iremos", "asteis", "isteis", "abamos",
            "iamos", "aramos", "ieramos", "ando", "iendo", "ado", "ido", "aba", "aban", "abas", "ia",
            "ian", "ias", "aria", "eria", "iria", "amos", "emos", "imos", "aron", "ieron", "aste",
            "iste", "ara", "iera", "are", "iere", "an", "en", "as", "es", "ais", "eis", "a", "e", "o",
            "é", "ó", "í",
        ).sortedByDescending { it.length }
        // Each matching ending that leaves at least 2 characters adds the stem and its -ar, -er
        // and -ir infinitives. For example, "hablando" with "ando" adds habl, hablar, habler and
        // hablir.
        for (e in ends) if (w.endsWith(e) && w.length - e.length >= 2) {
            val stem = w.dropLast(e.length)
            f(stem); f(stem + "ar"); f(stem + "er"); f(stem + "ir")
        }
        return out.toList()
    }

    companion object {
        private const val TAG = "DictStore"
        /**
         * These are 43 names: "0", 26 letters and 16 "u" plus hex digit. They cover every value
         * shardOf can return, and legacy packs use them.
         */
        private val ALL_SHARDS =
            listOf("0") +
                ('a'..'z').map { it.toString() } +
                "0123456789abcdef".map { "u$it" }
        /** Language → ISO code for the dictionaries we know. */
        val LANG_CODES =
            linkedMapOf(
                "English" to "en", "Spanish" to "es", "French" to "fr", "German" to "de", "Italian" to "it",
                "Portuguese" to "pt", "Dutch" to "nl", "Swedish" to "sv", "Polish" to "pl", "Russian" to "ru",
                "Greek" to "el", "Turkish" to "tr", "Hindi" to "hi", "Japanese" to "ja", "Latin" to "la",
            )

        /** "Spanish" → "es"; a 2-letter code passes through (lowercased); null → null. */
        fun langCode(name: String?): String? {
            // Names match case-insensitively first; otherwise only a two-letter code passes. "
            // SPANISH " gives "es", "PT" gives "pt", and "eng" gives null.
            val n = name?.trim() ?: return null
            LANG_CODES.entries.firstOrNull { it.key.equals(n, ignoreCase = true) }?.let { return it.value }
            return n.lowercase().takeIf { it.matches(Regex("^[a-z]{2}$")) }
        }

        /** Normalise a headword: lowercase, strip accents. */
        fun normalize(s: String): String =
            s
                .trim()
                .lowercase()
                .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
                .replace(Regex("\\p{Mn}+"), "")
                .trim()

        /** Shard key for a normalised headword: a-z letter, other letters u + hex(codepoint mod 16), else 0. */
        fun shardOf(norm: String): String {
            // Empty input and any non-letter first character, such as a digit, share the "0"
            // shard.
            if (norm.isEmpty()) return "0"
            val cp = norm.codePointAt(0)
            return when {
                // Input is already lowercased and accent-stripped, so "É" has become "e" and lands
                // in shard "e".
                cp in 97..122 -> cp.toChar().toString()
                // Other letters are spread over 16 buckets by code point. For example, "ж" is
                // 1078, and 1078 mod 16 = 6 gives "u6".
                Character.isLetter(cp) -> "u" + Integer.toHexString(cp % 16)
                else -> "0"
            }
        }

        /**
         * Known abbreviations are spelled out, unknown values pass through unchanged, and an empty
         * or null value gives null.
         */
        fun spellOutPos(pos: String?): String? =
            when (pos) {
                "n" -> "noun"
                "v" -> "verb"
                "adj" -> "adjective"
                "adv" -> "adverb"
                "", null -> null
                else -> pos
            }
    }
}
