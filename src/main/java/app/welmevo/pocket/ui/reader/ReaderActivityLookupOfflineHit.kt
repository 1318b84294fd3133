package app.welmevo.pocket.ui.reader

import app.welmevo.pocket.data.api.LookupResponse
import app.welmevo.pocket.data.offline.DictStore

/**
 * Looks [text] up in the installed offline dictionaries: a translation into
 * [targetLang] when [mode] is "translate", a definition otherwise. Returns
 * null when nothing is found or the lookup fails.
 */
internal suspend fun lookupOfflineHit(
    mode: String,
    dict: DictStore,
    text: String,
    targetLang: String,
): LookupResponse? = try {
    // Any mode other than "translate" is treated as a definition lookup.
    if (mode == "translate") {
        // A word not found yields null, the same as a thrown error.
        dict.translate(text, targetLang)?.let { hit ->
            LookupResponse(mode = "translate", headword = hit.headword, translation = hit.translation, sourceLang = hit.sourceLang)
        }
    } else {
        dict.define(text)?.let { hit ->
            LookupResponse(mode = "define", headword = hit.headword, partOfSpeech = hit.partOfSpeech, senses = hit.senses)
        }
    }
} catch (e: Throwable) { null }
