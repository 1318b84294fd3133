package app.welmevo.pocket.ui.reader

/** Sorts languages by their position in [order]; ones not in it come after, keyed by hashCode. */
internal class VoiceOrderComparator(private val order: List<String>) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        // Unlisted languages are ordered by hash, not alphabetically; equal hashes compare as
        // equal.
        // Widened, and the hash lifted above every position, so no hash sorts an unlisted
        // language ahead of a listed one.
        val ka = order.indexOf(a).let { if (it >= 0) it.toLong() else a.hashCode() + 999L - Int.MIN_VALUE }
        val kb = order.indexOf(b).let { if (it >= 0) it.toLong() else b.hashCode() + 999L - Int.MIN_VALUE }
        return compareValues(ka, kb)
    }
}
