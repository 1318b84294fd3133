package app.welmevo.pocket.ui.reader

/** Sorts languages by their position in [order]; ones not in it are keyed by hashCode + 999. */
internal class VoiceOrderComparator(private val order: List<String>) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        // Unlisted languages are ordered by hash, not alphabetically; equal hashes compare as
        // equal.
        val ka = order.indexOf(a).let { if (it >= 0) it else a.hashCode() + 999 }
        val kb = order.indexOf(b).let { if (it >= 0) it else b.hashCode() + 999 }
        return compareValues(ka, kb)
    }
}
