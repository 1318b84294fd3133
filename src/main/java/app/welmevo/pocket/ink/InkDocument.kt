/*
 * Models an ink page as serializable data and turns it to and from JSON through one shared Json
 * setup. The parse method returns a fresh default document for null, blank, "{}" or undecodable
 * input instead of throwing.
 */
package app.welmevo.pocket.ink

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class InkDocument(
    val v: Int = 1,
    val width: Float = DEFAULT_WIDTH,
    val height: Float = DEFAULT_HEIGHT,
    val templateId: String? = null,
    val recognizedText: String? = null,
    val layers: List<InkLayer> = listOf(InkLayer()),
) {
    /**
     * Totals strokes over every layer; an empty layers list gives zero.
     */
    val strokeCount: Int get() = layers.sumOf { it.strokes.size }

    fun encode(): String = json.encodeToString(this)

    companion object {
        const val DEFAULT_WIDTH = 1404f
        const val DEFAULT_HEIGHT = 1872f

        val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
            // Null fields such as templateId are left out of the output, while encodeDefaults
            // still writes v, width, height and layers.
            explicitNulls = false
        }

        /** null, blank or malformed content parses to the default empty document. */
        fun parse(raw: String?): InkDocument {
            if (raw.isNullOrBlank() || raw == "{}") return InkDocument()
            return runCatching { json.decodeFromString<InkDocument>(raw) }
                .getOrDefault(InkDocument())
        }
    }
}
