package app.welmevo.pocket.ui.library

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.CreateNotebookResponse

/** Creates a notebook with the API's default request; any failure comes back as a failed [Result]. */
    suspend fun LibraryActivity.createNotebookResult(): Result<CreateNotebookResponse> =
        runCatching { PocketApp.get().api.pocket.createNotebook() }
