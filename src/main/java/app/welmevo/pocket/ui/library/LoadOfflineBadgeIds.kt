package app.welmevo.pocket.ui.library

import app.welmevo.pocket.data.offline.OfflineStore

// Pairs the downloaded set with the pinned set.
suspend fun loadOfflineBadgeIds(offline: OfflineStore): Pair<Set<String>, Set<String>> {
    // Duplicate ids collapse into the sets; an empty cache gives an empty pinned set.
    val downloaded = offline.downloadedIds()
    val pinned = offline.listCached().filter { it.pinned }.map { it.article.id }.toSet()
    return downloaded to pinned
}
