package app.welmevo.pocket.ui.home

/** Article kinds covered by each filter of the Recent widget. */
private val RECENT_KINDS: Map<String, List<String>> = mapOf(
    "books" to listOf("epub", "pdf"),
    "articles" to listOf("article", "video"),
    "docs" to listOf("doc", "image"),
    "all" to emptyList(),
)
