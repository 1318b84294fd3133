package app.welmevo.pocket.ui.home

import app.welmevo.pocket.ui.theme.PocketTheme

/** Pinned — the chosen articles, looked up by id in the library. */
internal suspend fun HomeAdapter.Holder.bindPinned(adapter: HomeAdapter, w: HomeWidget, theme: PocketTheme?, ids: List<String>) {
    val byId = adapter.data.everything().associateBy { it.id }
    // Ids no longer in the library are dropped, and the rest keep their pinned order.
    val items = ids.mapNotNull { byId[it] }
    if (items.isEmpty()) return message("Your pinned items are no longer in the library.")
    showArticles(w, theme, items)
}
