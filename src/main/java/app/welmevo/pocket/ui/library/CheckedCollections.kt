package app.welmevo.pocket.ui.library

import app.welmevo.pocket.data.api.Article
import app.welmevo.pocket.data.api.PocketApi
import app.welmevo.pocket.data.api.PocketCollection

// Which collections already contain `article`; a failed lookup counts as not contained.
suspend fun checkedCollections(
    collections: List<PocketCollection>,
    api: PocketApi,
    article: Article,
): BooleanArray = collections.map { collection ->
    runCatching {
        // Lookups run one after another, so each array index matches its collection's index. An
        // empty list gives an empty array.
        api.collectionItems(collection.id).articles.any { item -> item.id == article.id }
    }.getOrDefault(false)
}.toBooleanArray()
