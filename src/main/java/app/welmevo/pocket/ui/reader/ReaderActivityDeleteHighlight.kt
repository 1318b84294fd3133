package app.welmevo.pocket.ui.reader

import app.welmevo.pocket.PocketApp
import okhttp3.ResponseBody

/**
 * Deletes the highlight with the given [id] on the server.
 */
internal suspend fun deleteHighlight(id: String): ResponseBody =
    PocketApp.get().api.pocket.deleteHighlight(id)
