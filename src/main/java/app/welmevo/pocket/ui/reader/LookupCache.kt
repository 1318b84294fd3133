/*
 * Caches lookup results as JSON strings in a private SharedPreferences file, keyed by mode, target
 * language and normalized term; put encodes and writes, get reads and decodes.
 */
package app.welmevo.pocket.ui.reader

import android.content.Context

import app.welmevo.pocket.data.api.LookupResponse

import kotlinx.serialization.json.Json

/**
 * Per-(mode, targetLang, term) cache of LookupResponse objects in
 * SharedPreferences. Entries don't expire.
 */
class LookupCache(context: Context) {
    private val prefs = context.getSharedPreferences("pocket_lookup_cache", Context.MODE_PRIVATE)
    /**
     * ignoreUnknownKeys lets stored entries with extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun get(mode: String, targetLang: String?, term: String): LookupResponse? {
        val raw = prefs.getString(key(mode, targetLang, term), null) ?: return null
        // A missing key or an entry that fails to decode both yield null.
        return runCatching { json.decodeFromString(LookupResponse.serializer(), raw) }.getOrNull()
    }

    fun put(mode: String, targetLang: String?, term: String, value: LookupResponse) {
        // Failures in the size check, encoding or write are swallowed, so put never throws.
        runCatching {
            // Cheap size guard: wipe everything once the prefs file holds over 4000 keys.
            if (prefs.all.size > 4000) prefs.edit().clear().apply()
            prefs.edit().putString(key(mode, targetLang, term), json.encodeToString(LookupResponse.serializer(), value)).apply()
        }
    }

    private fun key(mode: String, targetLang: String?, term: String): String {
        val lang = targetLang.orEmpty()
        // key("m", null, " Cat ") gives "m||cat", so case and surrounding spaces share one entry.
        val normalized = term.trim().lowercase()
        return "$mode|$lang|$normalized"
    }
}
