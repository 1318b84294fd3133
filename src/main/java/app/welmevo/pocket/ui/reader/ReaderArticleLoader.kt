package app.welmevo.pocket.ui.reader

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.Article

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the article record (kind/url/toc/notes), pushes the TOC into the
 * page, boots translations and updates the "Open original" button.
 * Best-effort — a failure simply leaves the defaults showing.
 */
internal class ReaderArticleLoader(
    private val articleId: String,
    private val activity: ReaderActivity,
) {

    suspend fun load() {
        val art: Article = withContext(Dispatchers.IO) {
            // Any failure, whether network or parsing, becomes null, so the early return leaves
            // the activity's current defaults showing.
            runCatching { PocketApp.get().api.pocket.get(articleId).article }.getOrNull()
        } ?: return
        activity.articleToc = art.toc
        activity.articleUrl = art.url
        activity.articleKind = art.kind
        // Missing notes are stored as an empty string.
        activity.articleNotes = art.notes.orEmpty()
        activity.pushHasToc()
        activity.bootTranslations()
        activity.updateOriginalButton()
    }
}
