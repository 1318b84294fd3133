/*
 * Serializable request to save a term with its full LookupResponse; targetLang, context and
 * articleId default to null.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SaveLexiconRequest(
    val term: String,
    val mode: String,
    val targetLang: String? = null,
    val context: String? = null,
    val articleId: String? = null,
    val data: LookupResponse,
)
