/*
 * Wraps one NotePage under a `page` key for kotlinx serialization.
 */
package app.welmevo.pocket.data.api

import kotlinx.serialization.Serializable

@Serializable
data class NotePageResponse(val page: NotePage)
