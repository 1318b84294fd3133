/*
 * Returns the store's installed packs as a map keyed by string.
 */
package app.welmevo.pocket.ui.library

import app.welmevo.pocket.data.offline.DictStore

internal suspend fun installedDicts(dicts: DictStore): Map<String, DictStore.Installed> = dicts.installed()
