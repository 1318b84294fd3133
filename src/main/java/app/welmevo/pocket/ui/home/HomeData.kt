package app.welmevo.pocket.ui.home

/** Article kinds covered by each filter of the Recent widget and of the library's type filter. */
internal val RECENT_KINDS: Map<String, List<String>> = mapOf(
    "books" to listOf("epub", "pdf"),
    "articles" to listOf("article", "video"),
    "docs" to listOf("doc", "image"),
    "all" to emptyList(),
)
