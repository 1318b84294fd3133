package app.welmevo.pocket.ui.library

import app.welmevo.pocket.data.api.ApiClient
import app.welmevo.pocket.data.offline.DictStore

/** Fetches the catalog, or returns null when the fetch fails. */
internal suspend fun fetchCatalogOrNull(dicts: DictStore, api: ApiClient): DictStore.Catalog? =
    runCatching { dicts.fetchCatalog(api.okhttp, api.baseUrl) }.getOrNull()
