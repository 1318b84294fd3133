package app.welmevo.pocket.ui.reader

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.CreateHighlightRequest
import app.welmevo.pocket.data.api.CreateHighlightResponse

/** Create a highlight on the server and return its response. */
internal suspend fun fetchCreatedHighlight(articleId: String, req: CreateHighlightRequest): CreateHighlightResponse =
    PocketApp
        .get()
        .api.pocket
        .createHighlight(articleId, req)
