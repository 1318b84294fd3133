package app.welmevo.pocket.ui.browser

import android.content.Context
import android.content.Intent
import app.welmevo.pocket.ui.reader.ReaderSwitch

/** Opens pages in the app's own browser. */
object AppBrowser {
    /**
     * The WebView browser: GeckoView here is a stand-in. Named, not referenced, because the
     * screen joins the build with the browser's own work.
     */
    private const val BROWSER = "app.welmevo.pocket.ui.browser.BrowserActivity"

    /** Opens [url]; [fromReader] makes the browser's reader button go back rather than open another reader. */
    fun open(context: Context, url: String, fromReader: Boolean = false) {
        context.startActivity(
            Intent().setClassName(context, BROWSER)
                .putExtra("url", url)
                .putExtra(ReaderSwitch.EXTRA_FROM_READER, fromReader),
        )
    }
}
