/*
 * Passable as a plain (Any?) -> Boolean filter; null and any non-ChipGroup value give false.
 */
package app.welmevo.pocket.ui.reader

import com.google.android.material.chip.ChipGroup

/** Matches ChipGroup instances. */
internal object ChipGroupFilter : (Any?) -> Boolean {
    override fun invoke(it: Any?) = it is ChipGroup
}
