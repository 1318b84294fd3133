package app.welmevo.pocket.ui.reader

/** Run a single lookup for mode m, passing at most 600 characters of context. */
internal suspend fun ReaderActivity.lookupWithContext(m: String, text: String, context: String, targetLang: String) =
    lookupOne(m, text, context.take(600), targetLang)
