package app.welmevo.pocket.ui.library

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.PocketCollection

/** Fetches the collections list; failures come back inside the [Result]. */
class FetchCollectionsAction {
    /**
     * runCatching also catches CancellationException, so cancellation comes back as a failed
     * Result.
     */
    suspend operator fun invoke(): Result<List<PocketCollection>> = runCatching {
        PocketApp.get().api.pocket.listCollections().collections
    }
}
