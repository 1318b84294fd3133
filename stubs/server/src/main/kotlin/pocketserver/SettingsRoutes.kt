// Stand-in for the app's backend: a small working replacement used by the run command and the tests.
package pocketserver

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.put
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * The settings record of each user (reader prefs, custom themes, home layout), merged path by
 * path by the time stamps the apps send, and speech made with Debian's espeak-ng.
 */
internal fun Router.settingsRoutes() {
    val records = ConcurrentHashMap<String, JsonObject>()

    get("/api/pocket/settings") { req ->
        settingsReply(records[req.username] ?: JsonObject(mapOf("_meta" to JsonObject(emptyMap()))))
    }

    // {data, meta}: each path of meta ("readerPrefs.theme", "customThemes", "home") stamped at or
    // after the stamp kept for it takes data's value there; an older one (a queued write replayed
    // late) leaves the newer value.
    patch("/api/pocket/settings") { req ->
        val body = req.jsonBody()
        val data = body["data"] as? JsonObject ?: throw HttpError(400, "data is required")
        val meta = body["meta"] as? JsonObject ?: JsonObject(emptyMap())
        val merged = records.compute(req.username) { _, old ->
            var record = old ?: JsonObject(mapOf("_meta" to JsonObject(emptyMap())))
            for ((path, stamp) in meta) {
                val t = (stamp as? JsonPrimitive)?.content?.toDoubleOrNull() ?: continue
                val kept = ((record["_meta"] as JsonObject)[path] as? JsonPrimitive)?.content?.toDoubleOrNull()
                val value = valueAt(data, path) ?: continue
                if (kept != null && t < kept) continue
                record = withValue(record, path.split('.'), value)
                record = withValue(record, listOf("_meta", path), JsonPrimitive(t.toLong()))
            }
            record
        }!!
        settingsReply(merged)
    }

    val voices by lazy { espeakVoices() }

    // A bare array, one entry per espeak-ng voice; the key is the voice file, unique where
    // languages repeat.
    get("/api/tts/voices") {
        Response.json(buildJsonArray {
            for (v in voices) addJsonObject {
                put("key", v.key)
                put("label", v.label)
                put("name", v.name)
                put("lang", v.lang)
            }
        })
    }

    // The text spoken to MP3, and each word's time in it: the length of the speech shared out by
    // the words' lengths, with the pauses at commas and sentence ends.
    post("/api/tts") { req ->
        val body = req.jsonBody()
        val text = body.string("text")?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "text is required")
        val voice = body.string("voice")?.takeIf { v -> voices.any { it.key == v } } ?: DEFAULT_VOICE
        val wav = File.createTempFile("tts-", ".wav")
        val mp3 = File(wav.path.removeSuffix(".wav") + ".mp3")
        try {
            run(listOf("espeak-ng", "-v", voice, "-w", wav.path, "--stdin"), text)
            run(listOf("lame", "--quiet", wav.path, mp3.path), null)
            val durationMs = wavDurationMs(wav.readBytes())
            Response.json {
                put("audio", Base64.getEncoder().encodeToString(mp3.readBytes()))
                put("words", buildJsonArray {
                    for (w in wordTimes(text, durationMs)) addJsonObject {
                        put("text", w.text)
                        put("start", w.start)
                        put("end", w.end)
                    }
                })
            }
        } finally {
            wav.delete()
            mp3.delete()
        }
    }
}

/** The voice used when none, or one espeak-ng lacks, is asked for (the app's default is another engine's). */
private const val DEFAULT_VOICE = "gmw/en-US"

private fun settingsReply(record: JsonObject): Response = Response.json {
    put("data", record)
    put("updatedAt", Instant.now().stamp())
}

/** The value under a dotted [path] of [obj], or null where it has none. */
private fun valueAt(obj: JsonObject, path: String): JsonElement? =
    path.split('.').fold(obj as JsonElement?) { el, key -> (el as? JsonObject)?.get(key) }

/** [obj] with [value] under [path], objects made along the way. */
private fun withValue(obj: JsonObject, path: List<String>, value: JsonElement): JsonObject {
    val key = path.first()
    val inner = if (path.size == 1) value else withValue(obj[key] as? JsonObject ?: JsonObject(emptyMap()), path.drop(1), value)
    return JsonObject(obj + (key to inner))
}

private class Voice(val key: String, val label: String, val name: String, val lang: String)

/**
 * The rows of `espeak-ng --voices`: priority, language, age/gender, voice name, file, other
 * languages. The language is given to the app as its BCP 47 language and region ("en-gb-x-rp"
 * is "en-GB"), so the app groups a language's variants together.
 */
private fun espeakVoices(): List<Voice> =
    run(listOf("espeak-ng", "--voices"), null).lines().drop(1).mapNotNull { line ->
        val cols = line.trim().split(Regex("\\s+"))
        if (cols.size < 5) return@mapNotNull null
        val locale = Locale.forLanguageTag(cols[1])
        Voice(cols[4], cols[3].replace('_', ' '), cols[3], Locale.Builder().setLanguage(locale.language)
            .setRegion(locale.country).build().toLanguageTag())
    }

/** Runs [cmd] with [input] on its standard input; its output, or a 500 when it fails. */
private fun run(cmd: List<String>, input: String?): String {
    val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
    p.outputStream.use { out -> input?.let { out.write(it.toByteArray()) } }
    val output = p.inputStream.bufferedReader().readText()
    if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) throw HttpError(500, "${cmd.first()} failed: $output")
    return output
}

/** The length of a PCM WAV file: its data chunk's bytes over the byte rate of its fmt chunk. */
private fun wavDurationMs(wav: ByteArray): Long {
    val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
    var pos = 12
    var byteRate = 0
    while (pos + 8 <= wav.size) {
        val id = String(wav, pos, 4, Charsets.US_ASCII)
        val size = b.getInt(pos + 4)
        if (id == "fmt ") byteRate = b.getInt(pos + 12)
        if (id == "data" && byteRate > 0) return minOf(size, wav.size - pos - 8) * 1000L / byteRate
        pos += 8 + size + (size and 1)
    }
    return 0
}

private class WordTime(val text: String, val start: Long, val end: Long)

/**
 * Each whitespace-separated word of [text] with its share of [durationMs]: a word weighs its
 * length and a space, a comma-like mark adds 3 and a sentence end 6, the pauses espeak-ng makes.
 */
private fun wordTimes(text: String, durationMs: Long): List<WordTime> {
    val words = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
    val weights = words.map { w ->
        w.length + 1 + when (w.last()) {
            ',', ';', ':' -> 3
            '.', '!', '?' -> 6
            else -> 0
        }
    }
    val total = weights.sum().toDouble()
    var before = 0
    return words.mapIndexed { i, w ->
        val start = (before * durationMs / total).toLong()
        before += weights[i]
        WordTime(w, start, (before * durationMs / total).toLong())
    }
}
