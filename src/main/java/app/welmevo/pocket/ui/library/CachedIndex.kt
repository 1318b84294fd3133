/*
 * Reads the article list cached under the activity's current filter key, possibly null.
 */
package app.welmevo.pocket.ui.library

import app.welmevo.pocket.data.api.Article
import app.welmevo.pocket.data.offline.OfflineStore

fun cachedIndex(offline: OfflineStore, activity: LibraryActivity): List<Article>? = offline.getIndex(activity.filterKey())
