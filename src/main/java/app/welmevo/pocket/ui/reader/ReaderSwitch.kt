package app.welmevo.pocket.ui.reader

import android.app.Activity
import android.content.Intent

/**
 * Hand-off between the in-app browser and the reader via intent extras.
 */
object ReaderSwitch {
    /** Set when the reader is opened from the browser. */
    const val EXTRA_FROM_BROWSER = "from_browser"

    /** Set when the browser is opened from the reader. */
    const val EXTRA_FROM_READER = "from_reader"

    /** Open the reader on the given article. */
    fun openReader(activity: Activity, articleId: String, title: String? = null, savedKind: String? = null) {
        // A null title is sent as "", a null kind as "article", and subtitle is always empty. This
        // path always marks the reader as opened from the browser.
        activity.startActivity(
            Intent(activity, ReaderActivity::class.java)
                .putExtra("article_id", articleId)
                .putExtra("title", title.orEmpty())
                .putExtra("subtitle", "")
                .putExtra("kind", savedKind ?: "article")
                .putExtra(EXTRA_FROM_BROWSER, true),
        )
    }
}
