package app.welmevo.pocket.ui.reader

/** Runs the given highlight write block. */
internal suspend fun hlWrite(block: suspend () -> Unit) {
    // Runs inline in the caller's coroutine; exceptions propagate unchanged.
    block()
}
