package app.welmevo.pocket.ui.library

import app.welmevo.pocket.data.api.PocketApi
import app.welmevo.pocket.data.api.PocketCollection

// Fetches the collection list; null signals any failure.
suspend fun loadCollections(api: PocketApi): List<PocketCollection>? =
    runCatching { api.listCollections().collections }.getOrNull()
