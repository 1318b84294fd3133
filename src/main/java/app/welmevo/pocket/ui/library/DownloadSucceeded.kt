/*
 * Reports whether an offline download finishes without throwing, swallowing anything thrown.
 */
package app.welmevo.pocket.ui.library

import app.welmevo.pocket.data.api.Article

private suspend fun downloadSucceeded(activity: LibraryActivity, article: Article) =
    runCatching { activity.downloadForOffline(article) }.isSuccess
