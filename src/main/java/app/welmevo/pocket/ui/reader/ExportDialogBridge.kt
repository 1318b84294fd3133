/*
 * Lets JavaScript in the export dialog start an export, saving the chosen preset and CSS and
 * closing the sheet first.
 */
package app.welmevo.pocket.ui.reader

import android.webkit.JavascriptInterface
import com.google.android.material.bottomsheet.BottomSheetDialog

/** JS -> native bridge so the export dialog can start an export. */
class ExportDialogBridge(private val activity: ReaderActivity, private val dlg: BottomSheetDialog) {
    @JavascriptInterface
    fun run(fmt: String, scope: String, preset: String, css: String) {
        // Bridge calls arrive off the main thread, so all this work moves to the UI thread.
        activity.runOnUiThread {
            activity.prefs.exportPreset = preset
            activity.prefs.exportCss = css
            dlg.dismiss()
            // Blank CSS becomes null; only the exact format "pdf" passes true.
            activity.doExport(scope, preset, css.ifBlank { null }, fmt == "pdf")
        }
    }
}
