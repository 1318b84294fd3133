package app.welmevo.pocket.ui.library

import app.welmevo.pocket.data.offline.OfflineStore

/** Data loader for the storage dialog — pairs the cached-article list
 *  with the on-disk usage in bytes. */
class LoadStorageUsageAction(
    private val store: OfflineStore,
) {
    /**
     * Two separate store calls: the cached list is read first, then usage.
     */
    suspend operator fun invoke(): Pair<List<OfflineStore.CachedArticle>, Long> =
        store.listCached() to store.usageBytes()
}
