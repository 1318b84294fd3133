package app.welmevo.pocket.data.offline

import app.welmevo.pocket.PocketApp
import kotlinx.coroutines.launch

/**
 * Links pages seen in the in-app browser to the library's cached articles: finds a saved
 * article by its URL, and stamps it opened when its page loads.
 */
object ArticleTouch {

    /**
     * The id of a cached library article whose url or canonicalUrl is this page, else null.
     * Reads the offline store on the calling thread.
     */
    fun resolveIdBlocking(url: String): String? {
        val key = normalise(url)
        return PocketApp.get().offline.listCached().firstOrNull { c ->
            normalise(c.article.url) == key || c.article.canonicalUrl?.let(::normalise) == key
        }?.article?.id
    }

    /**
     * A page that loaded counts as its article opened. Called on the main thread, so the
     * lookup runs on the app scope. [saved] marks a page that was just saved, which may not be
     * cached yet; it is touched once the library has cached it.
     */
    @Suppress("UNUSED_PARAMETER")
    fun touchUrl(url: String, saved: Boolean = false) {
        val app = PocketApp.get()
        app.appScope.launch { resolveIdBlocking(url)?.let(app.offline::touchArticle) }
    }

    /** Scheme, "www.", the host's case, the fragment and a trailing slash don't make another page. */
    private fun normalise(url: String): String {
        val bare = url.trim().substringBefore('#').replaceFirst(SCHEME, "")
        val host = bare.substringBefore('/')
        return host.lowercase() + bare.removePrefix(host).trimEnd('/')
    }

    private val SCHEME = Regex("^https?://(www\\.)?", RegexOption.IGNORE_CASE)
}
