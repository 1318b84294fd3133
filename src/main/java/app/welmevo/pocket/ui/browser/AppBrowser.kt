package app.welmevo.pocket.ui.browser

import android.content.Context
import android.content.Intent
import app.welmevo.pocket.ui.reader.ReaderSwitch

/** Opens pages in the app's own browser, on the engine it picks. */
object AppBrowser {
    /**
     * Pages open on GeckoView when set; otherwise on the WebView browser, since GeckoView here is
     * a stand-in. A build with the real engine turns it on.
     */
    var useGecko = false

    private fun screen(context: Context): Intent = Intent(
        context,
        if (useGecko) GeckoBrowserActivity::class.java else BrowserActivity::class.java,
    )

    /** Opens [url]; [fromReader] makes the browser's reader button go back rather than open another reader. */
    fun open(context: Context, url: String, fromReader: Boolean = false) {
        context.startActivity(
            screen(context)
                .putExtra(BrowserActivity.EXTRA_URL, url)
                .putExtra(ReaderSwitch.EXTRA_FROM_READER, fromReader),
        )
    }

    /**
     * Opens [url] to be saved as soon as it has loaded (a page the server can't fetch itself,
     * such as a paywalled one the user is signed in to). May be called from outside an activity.
     */
    fun openForSave(context: Context, url: String) {
        context.startActivity(
            screen(context)
                .putExtra(BrowserActivity.EXTRA_URL, url)
                .putExtra(BrowserActivity.EXTRA_AUTO_SAVE, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
