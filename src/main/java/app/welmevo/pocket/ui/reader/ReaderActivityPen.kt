package app.welmevo.pocket.ui.reader

import android.annotation.SuppressLint
import android.webkit.JavascriptInterface
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.welmevo.pocket.ui.pen.InkStore
import app.welmevo.pocket.ui.pen.PenController
import java.io.File

/**
 * The pen on the article: the top bar's pen, undo and style buttons ([PenController]) and the ink
 * written on the page, kept in `reader-ink/<id>.json` on the device and synced with the article's
 * ink on the server ([InkStore], [ReaderInkRemote]). The page's ink module (assets/pdfjs/ink.js)
 * reaches the store through the `AndroidInk` bridge, so this runs before the page loads.
 */
@SuppressLint("JavascriptInterface")
internal fun ReaderActivity.setUpPen() {
    val wv = binding.readerWebview
    val store = InkStore(this, wv, File(filesDir, "reader-ink/$articleId.json"), ReaderInkRemote(articleId))
    val pen = PenController(
        this, wv, binding.readerTopBar, binding.readerPenButton, binding.readerPenUndo, binding.readerPenStyle, prefs,
    )
    // WebView calls these on a background thread; what touches views is posted.
    wv.addJavascriptInterface(object {
        @JavascriptInterface fun loadInk(): String = store.load()
        @JavascriptInterface fun saveInk(json: String) = store.save(json)
        @JavascriptInterface fun storeInk(json: String) = store.store(json)
        @JavascriptInterface fun inkRepainted() = runOnUiThread { pen.onInkRepainted() }
        @JavascriptInterface fun ready() = runOnUiThread { pen.onPageReady() }
    }, "AndroidInk")
    lifecycle.addObserver(LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> pen.onResume()
            // Pending ink goes to the server whenever the reader leaves the foreground.
            Lifecycle.Event.ON_PAUSE -> { pen.onPause(); store.flush() }
            Lifecycle.Event.ON_DESTROY -> pen.onDestroy()
            else -> Unit
        }
    })
    wv.viewTreeObserver.addOnWindowFocusChangeListener { pen.onWindowFocusChanged(it) }
    store.sync()
}
