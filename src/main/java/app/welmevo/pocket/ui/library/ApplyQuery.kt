package app.welmevo.pocket.ui.library

import kotlinx.coroutines.delay

/** Waits 180 ms, then makes [query] the current query and refreshes, unless it
     *  already is the current query. */
    suspend fun LibraryActivity.applyQuery(query: String?) {
        delay(180)
        // Checked after the delay; an unchanged query skips the refresh.
        if (query == currentQuery) return
        currentQuery = query
        refresh()
    }
