package app.welmevo.pocket.ui.reader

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
            // The server's record, else the copy on the device (offline the overlay still boots
            // with the translation settings); with neither, the defaults stay showing.
            fetchArticle(articleId)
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
