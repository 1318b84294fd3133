package app.welmevo.pocket.ui.library

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.Article
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Deletes the article on the server and, if that succeeds, refreshes the library on
     *  the main thread; a failed delete is ignored. */
    suspend fun LibraryActivity.deleteArticle(article: Article) {
        // Any exception returns early, so the library is left unrefreshed.
        try {
            PocketApp.get().api.pocket.deleteArticle(article.id)
        } catch (e: Exception) {
            return
        }
        // The refresh runs on the main thread.
        withContext(Dispatchers.Main) { libraryChanged(); refresh() }
    }
