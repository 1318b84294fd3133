/*
 * Asks the server to delete one highlight and returns the raw response body.
 */
package app.welmevo.pocket.ui.reader

import app.welmevo.pocket.PocketApp
import okhttp3.ResponseBody

suspend fun deleteHighlightRequest(id: String): ResponseBody = PocketApp.get().api.pocket.deleteHighlight(id)
