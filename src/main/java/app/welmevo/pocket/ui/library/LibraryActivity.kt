package app.welmevo.pocket.ui.library

/** Best-effort memo of the cover lookups already attempted. Synchronized set. */
private val coverAttempted: MutableSet<String> =
    java.util.Collections.synchronizedSet(mutableSetOf())
