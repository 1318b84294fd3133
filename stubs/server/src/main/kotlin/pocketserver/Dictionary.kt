// Stand-in for the app's backend: a small working replacement used by the run command and the tests.
package pocketserver

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The server's one small dictionary, read from `dictionary.json` on the class path: English words
 * with a part of speech, senses and their translations into each of [languages] (code -> name).
 * The offline packs are built from it; it stands apart from them so look-ups can read the same data.
 */
class Dictionary(val languages: Map<String, String>, val entries: List<Entry>) {
    /** One part of speech of an English word; a word used as noun and verb has two entries. */
    class Entry(val word: String, val pos: String, val senses: List<String>, val translations: Map<String, List<String>>)

    companion object {
        fun load(): Dictionary {
            val text = Dictionary::class.java.getResourceAsStream("/dictionary.json")!!.use { it.readAllBytes().decodeToString() }
            val root = Json.parseToJsonElement(text).jsonObject
            val languages = root.getValue("languages").jsonObject.mapValues { it.value.jsonPrimitive.content }
            fun strings(o: JsonObject, key: String) = o[key]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
            val entries = root.getValue("entries").jsonArray.map { e ->
                val o = e.jsonObject
                Entry(o.string("word")!!, o.string("pos")!!, strings(o, "senses"),
                    languages.keys.associateWith { strings(o, it) })
            }
            return Dictionary(languages, entries)
        }
    }
}
