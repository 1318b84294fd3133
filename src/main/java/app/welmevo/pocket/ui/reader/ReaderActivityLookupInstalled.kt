package app.welmevo.pocket.ui.reader

import app.welmevo.pocket.data.offline.DictStore

/**
 * Installed dictionary packs, or an empty map if reading them fails.
 */
internal suspend fun lookupInstalled(dict: DictStore): Map<String, DictStore.Installed> =
    try { dict.installed() } catch (e: Throwable) { emptyMap() }
