package app.welmevo.pocket.ui.library

import app.welmevo.pocket.data.api.LexiconEntry

/** Returns the on-disk lexicon snapshot held by the activity. */
class CachedLexiconLoader(
    private val activity: LibraryActivity,
) {
    /**
     * A null result is distinct from an empty cached list.
     */
    suspend operator fun invoke(): List<LexiconEntry>? = activity.getCachedLexicon()
}
