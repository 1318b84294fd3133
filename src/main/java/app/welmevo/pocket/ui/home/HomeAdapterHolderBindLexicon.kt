/*
 * Builds the Lexicon widget: chips for saved words, or a message when there are none.
 */
package app.welmevo.pocket.ui.home

import app.welmevo.pocket.ui.theme.PocketTheme

/** Lexicon — recent saved words; tapping opens the lexicon. */
internal suspend fun HomeAdapter.Holder.bindLexicon(adapter: HomeAdapter, w: HomeWidget, theme: PocketTheme?) {
    val words = adapter.data.lexicon()
    if (words.isNullOrEmpty()) return message("No saved words yet.")
    // Caps at option "count" (default 8); the headword wins over the term.
    val labels = words.take(w.int("count", 8)).map { it.data.headword ?: it.term }
    chips(theme, labels) { adapter.callbacks.onWidgetAction(w, "open:lexicon") }
}
