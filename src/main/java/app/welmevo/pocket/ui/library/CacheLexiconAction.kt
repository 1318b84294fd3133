/*
 * Serializes the entry list with the activity's JSON instance and stores it as the raw "lexicon"
 * index in the offline store.
 */
package app.welmevo.pocket.ui.library

import app.welmevo.pocket.data.api.LexiconEntry
import app.welmevo.pocket.data.offline.OfflineStore
import kotlinx.serialization.builtins.ListSerializer

/** Writes [list] to the on-disk lexicon cache; failures are ignored. */
class CacheLexiconAction(
    private val store: OfflineStore,
    private val activity: LibraryActivity,
    private val list: List<LexiconEntry>,
) {
    fun run() {
        // Any serialization or storage exception is swallowed, so the caller gets no signal of
        // failure.
        runCatching {
            store.cacheRawIndex(
                "lexicon",
                activity.lexiconJson.encodeToString(
                    ListSerializer(LexiconEntry.serializer()), list,
                ),
            )
        }
    }
}
