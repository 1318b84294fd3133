package app.welmevo.pocket.ui.home

import app.welmevo.pocket.ui.theme.PocketTheme

/**
 * Resolves and renders the "collections" widget body: loads the user's collections and lays
 * them out as theme-aware chips. Tapping any chip sends the "open:collections" widget action.
 */
internal class CollectionsBinder(
    private val adapter: HomeAdapter,
    private val holder: HomeAdapter.Holder,
    private val theme: PocketTheme?,
    private val widget: HomeWidget,
) {
    suspend fun bind() {
        val cols = adapter.data.collections()
        // Null and empty show the same text, so a failed load looks like having none.
        if (cols.isNullOrEmpty()) {
            holder.message("No collections yet.")
        } else {
            // Two spaces separate the name from its count.
            val labels = cols.map { "${it.name}  ${it.itemCount}" }
            // Every chip sends the same action, and which collection was tapped isn't passed on.
            holder.chips(theme, labels) { adapter.callbacks.onWidgetAction(widget, "open:collections") }
        }
    }
}
