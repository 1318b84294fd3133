/*
 * Forwards a click to the reader activity, with the option map, key, anchor and label bound at
 * construction.
 */
package app.welmevo.pocket.ui.reader

import android.view.View
import android.widget.TextView

class OptionClickListener(
    private val activity: ReaderActivity,
    private val map: Map<*, *>,
    private val key: String,
    private val anchor: View,
    private val label: TextView,
) : View.OnClickListener {
    override fun onClick(v: View) = activity.onOptionClick(map, key, anchor, label, v)
}
