package app.welmevo.pocket.ui.ink

import android.content.Context
import android.content.Intent

/**
 * Which screen a notebook page opens in. Always the handwritten sheet
 * ([HandwrittenPageActivity]): the native page ([InkPageActivity]) keeps another document format,
 * and each screen would overwrite the other's, so one page must never be opened in both.
 */
object InkPages {
    fun intent(context: Context, pageId: String, title: String?): Intent =
        HandwrittenPageActivity.intent(context, pageId, title)
}
