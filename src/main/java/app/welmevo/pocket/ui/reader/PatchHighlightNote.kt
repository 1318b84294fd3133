/*
 * Sends a new note for one highlight to the server and returns its reply.
 */
package app.welmevo.pocket.ui.reader

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.CreateHighlightResponse
import app.welmevo.pocket.data.api.PatchHighlightRequest

/**
 * Null note goes through unchanged; any failure propagates to the caller.
 */
private suspend fun patchHighlightNote(id: String, note: String?): CreateHighlightResponse =
    PocketApp.get().api.pocket.patchHighlight(id, PatchHighlightRequest(note = note))
