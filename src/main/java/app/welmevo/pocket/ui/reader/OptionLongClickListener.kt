/*
 * Forwards a long press to the reader activity, with a theme, its index, chip group and dialog
 * bound at creation.
 */
package app.welmevo.pocket.ui.reader

import android.view.View

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.ChipGroup

class OptionLongClickListener(
    private val activity: ReaderActivity,
    private val index: Int,
    private val theme: CustomTheme,
    private val group: ChipGroup,
    private val dialog: BottomSheetDialog,
) : View.OnLongClickListener {
    /**
     * The activity's result reports whether the press was consumed.
     */
    override fun onLongClick(v: View): Boolean = activity.onOptionLongClick(index, theme, group, dialog, v)
}
