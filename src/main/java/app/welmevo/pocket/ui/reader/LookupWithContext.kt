package app.welmevo.pocket.ui.reader

/** Run a single lookup for [mode], passing at most 600 characters of context. */
internal suspend fun ReaderActivity.lookupWithContext(mode: String, text: String, context: String, targetLang: String) =
    lookupOne(mode, text, context.take(600), targetLang)
