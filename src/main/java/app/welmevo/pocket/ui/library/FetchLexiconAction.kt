/*
 * Fetches the lexicon entries from the server; any exception comes back inside the Result.
 */
package app.welmevo.pocket.ui.library

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.LexiconEntry

class FetchLexiconAction {
    suspend operator fun invoke(): Result<List<LexiconEntry>> = runCatching {
        PocketApp.get().api.pocket.listLexicon().entries
    }
}
