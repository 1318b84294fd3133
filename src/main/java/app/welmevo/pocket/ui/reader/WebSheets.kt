/*
 * Builds themed HTML pages and shows them in a WebView hosted either by a bottom sheet or by a
 * drawer dialog at the end edge. chromeHtml resolves the PocketTheme from ReaderPrefs and puts its
 * colours into a shared stylesheet wrapped around the caller's markup. Callers use escHtml on text
 * before placing it in that markup. Both hosts enable JavaScript, register an "AndroidSheet"
 * bridge whose act calls are posted to the WebView's thread, load the page under a fixed https
 * base URL, then show the container. The caller's onAct receives the container and the WebView, so
 * it can dismiss the host or update the page.
 */
package app.welmevo.pocket.ui.reader

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.Window
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import app.welmevo.pocket.ui.theme.PocketTheme
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Sheets and drawers hosting a WebView whose content is styled with the
 * active PocketTheme's palette.
 */
object WebSheets {

    /**
     * Masks off the alpha byte so only RGB is formatted, so a negative ARGB Int still works:
     * 0xFF336699 becomes 0x336699, which formats as "#336699".
     */
    private fun cssColor(c: Int): String = "#%06X".format(0xFFFFFF and c)

    /** Escape text snippets before interpolating into HTML. */
    fun escHtml(s: String): String = s
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /** Wraps [inner] in a full HTML page styled from the theme resolved for [prefs]. */
    fun chromeHtml(prefs: ReaderPrefs, inner: String): String {
        // Every colour in the stylesheet below comes from this one resolved theme, so a page
        // reflects the prefs at the moment it is built.
        val t = PocketTheme.resolve(prefs)
        // If the web font stylesheet cannot load, the CSS fallback renders text with system-ui and
        // then the generic sans-serif.
        val font = "'DM Sans', system-ui, sans-serif"
        // The inner markup is placed into the body as is, with no escaping. The template lines
        // start at column 0, so trimIndent strips only the leading and trailing blank lines.
        return """
<!doctype html><html><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<link rel="preconnect" href="https://fonts.googleapis.com">
<link rel="preconnect" href="https://fonts.gstatic.com" crossorigin>
<link href="https://fonts.googleapis.com/css2?family=Bitter:ital,wght@0,400..700;1,400..700&family=Cormorant+Garamond:ital,wght@0,400..700;1,400..700&family=Crimson+Pro:ital,wght@0,400..700;1,400..700&family=DM+Sans:wght@400..700&family=DM+Serif+Display:ital@0;1&family=Domine:wght@400..700&family=EB+Garamond:ital,wght@0,400..700;1,400..700&family=Fira+Code:wght@400..600&family=Fraunces:opsz,wght@9..144,400..700&family=IBM+Plex+Mono:wght@400..600&family=IBM+Plex+Sans:wght@400..700&family=IBM+Plex+Serif:ital,wght@0,400..700;1,400..700&family=Inter:wght@400..700&family=JetBrains+Mono:wght@400..500&family=Lato:wght@400;700&family=Literata:opsz,wght@7..72,400..700&family=Lora:ital,wght@0,400..700;1,400..700&family=Merriweather:wght@400;700&family=Newsreader:opsz,wght@6..72,400..700&family=Nunito+Sans:wght@400..700&family=Open+Sans:wght@400..700&family=PT+Serif:ital,wght@0,400;0,700;1,400&family=Playfair+Display:ital,wght@0,400..700;1,400..700&family=Plus+Jakarta+Sans:wght@400..700&family=Source+Sans+3:wght@400..700&family=Source+Serif+4:opsz,wght@8..60,400..700&family=Space+Grotesk:wght@400..700&family=Spectral:ital,wght@0,400;0,700;1,400&family=Atkinson+Hyperlegible:ital,wght@0,400;0,700;1,400&display=swap" rel="stylesheet">
<style>
  html,body{margin:0;padding:0;background:${cssColor(t.surface)};color:${cssColor(t.text)};font-family:$font;-webkit-tap-highlight-color:transparent;}
  h3{margin:0;padding:18px 22px 10px;font-size:14px;font-weight:600;color:${cssColor(t.textDim)};letter-spacing:0.3px;font-family:'Space Grotesk', system-ui, sans-serif;}
  .row{display:block;width:100%;box-sizing:border-box;text-align:left;border:none;background:transparent;color:${cssColor(t.text)};padding:15px 22px;font-family:inherit;font-size:16px;line-height:1.35;border-top:1px solid ${cssColor(t.border)};}
  .row:active{background:${cssColor(t.bg)};}
  .row.disabled{color:${cssColor(t.textDim)};opacity:0.55;}
  .toc-page{float:right;margin-left:12px;color:${cssColor(t.textDim)};font-size:13px;font-variant-numeric:tabular-nums;}
  .dot{display:inline-block;width:11px;height:11px;border-radius:50%;margin-right:10px;}
  /* Cap enormous highlight excerpts so the Note/Delete/Annotate links stay
     reachable — a whole-page highlight was pushing them out of the sheet. */
  .hl-text{display:-webkit-box;-webkit-line-clamp:8;-webkit-box-orient:vertical;overflow:hidden;}
  .note{display:block;margin-top:6px;color:${cssColor(t.textDim)};font-size:13.5px;font-style:italic;display:-webkit-box;-webkit-line-clamp:6;-webkit-box-orient:vertical;overflow:hidden;}
  .acts{margin-top:9px;}
  .acts a{color:${cssColor(t.link)};font-size:13px;margin-right:22px;text-decoration:none;}
  .hl-img{max-width:100%;border-radius:8px;display:block;border:1px solid ${cssColor(t.border)};}
  /* Highlight text shown in its own colour, the way it looks on the page.
     Dark ink on every theme: the marker colours are all light. */
  .hl-text mark{color:#17141f;padding:1px 2px;border-radius:2px;-webkit-box-decoration-break:clone;box-decoration-break:clone;}
  .hl-meta{display:block;margin-bottom:6px;color:${cssColor(t.textDim)};font-size:12.5px;font-variant-numeric:tabular-nums;}
  .drawer-head{position:sticky;top:0;background:${cssColor(t.surface)};z-index:1;}
  .drawer-bar{display:flex;align-items:center;justify-content:space-between;}
  .drawer-bar h3{flex:1;}
  .sort{display:flex;gap:6px;padding:0 22px 12px;}
  .sort button{flex:1;padding:7px 4px;border:1px solid ${cssColor(t.border)};border-radius:8px;background:transparent;color:${cssColor(t.textDim)};font-family:inherit;font-size:13px;}
  .sort button.on{border-color:${cssColor(t.rule)};color:${cssColor(t.text)};font-weight:600;}
  .x{border:none;background:transparent;color:${cssColor(t.textDim)};padding:14px 18px;}
</style></head><body>$inner</body></html>
""".trimIndent()
    }

    /** Bottom sheet showing [html]; taps forwarded by the page reach [onAct]. */
    fun show(
        activity: AppCompatActivity,
        html: String,
        onAct: (kind: String, arg: String, sheet: BottomSheetDialog, wv: WebView) -> Unit,
    ) {
        // A new sheet and WebView are created on every call, and nothing is reused between calls.
        val sheet = BottomSheetDialog(activity)
        val wv = WebView(activity)
        wv.settings.javaScriptEnabled = true
        // The WebView is transparent, so the page's own body background, the theme surface, is
        // what shows.
        wv.setBackgroundColor(Color.TRANSPARENT)
        // The height is fixed at 62% of the screen height, for example 2400 px × 0.62 = 1488 px,
        // and the page scrolls inside it.
        wv.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            (activity.resources.displayMetrics.heightPixels * 0.62).toInt()
        )
        // Inside a BottomSheetDialog the sheet itself is draggable and would
        // swallow vertical touches. Keep the parent from intercepting while a
        // gesture is in progress so the WebView can scroll.
        wv.setOnTouchListener { v, ev ->
            when (ev.action) {
                // Interception stays blocked for the whole gesture, from the first touch through
                // every move.
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE ->
                    v.parent?.requestDisallowInterceptTouchEvent(true)
                // When the gesture ends, the sheet is allowed to intercept again, so a fresh drag
                // can still move the sheet.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                    v.parent?.requestDisallowInterceptTouchEvent(false)
            }
            // Returning false leaves the event unconsumed, so the WebView still handles it for
            // scrolling and taps.
            false
        }
        // Page scripts call AndroidSheet.act(kind, arg). showDrawer registers the same name, so one
        // page's markup works in either host.
        wv.addJavascriptInterface(object {
            // Without this annotation the method is not exposed to page scripts.
            @JavascriptInterface
            fun act(kind: String, arg: String) {
                // Bridge calls arrive on a background thread. Posting to the WebView moves onAct
                // onto the UI thread, where the sheet and view may be touched.
                wv.post { onAct(kind, arg, sheet, wv) }
            }
        }, "AndroidSheet")
        // Relative references in the page resolve against this https base, and it gives the page
        // an https origin rather than a data: one.
        wv.loadDataWithBaseURL("https://pocket.example/", html, "text/html", "utf-8", null)
        sheet.setContentView(wv)
        sheet.show()
    }

    /**
     * Full-height drawer anchored to the end edge, up to 86% of the screen
     * width and at most 440dp, over a light dim. A "close" action from the
     * page dismisses it; every other action goes to [onAct].
     */
    fun showDrawer(
        activity: AppCompatActivity,
        prefs: ReaderPrefs,
        html: String,
        onAct: (kind: String, arg: String, dialog: Dialog, wv: WebView) -> Unit,
    ): Dialog {
        // The drawer is a plain Dialog rather than a BottomSheetDialog, so it has no drag
        // behaviour and needs no touch workaround.
        val dialog = Dialog(activity)
        // This must run before setContentView, because Android rejects window feature requests
        // after content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val wv = WebView(activity)
        wv.settings.javaScriptEnabled = true
        wv.setBackgroundColor(Color.TRANSPARENT)
        wv.addJavascriptInterface(object {
            @JavascriptInterface
            fun act(kind: String, arg: String) {
                // "close" is handled here and never reaches onAct. Every other action is forwarded
                // with the dialog and the WebView.
                wv.post { if (kind == "close") dialog.dismiss() else onAct(kind, arg, dialog, wv) }
            }
        }, "AndroidSheet")
        wv.loadDataWithBaseURL("https://pocket.example/", html, "text/html", "utf-8", null)
        dialog.setContentView(wv)
        dialog.window?.let { w ->
            val dm = activity.resources.displayMetrics
            // The width is the smaller of 86% of the screen and 440dp. For example, at 1080 px and
            // density 2.75, 929 px beats 1210 px; at 2560 px and density 2, 880 px beats 2201 px.
            val width = minOf((dm.widthPixels * 0.86).toInt(), (440 * dm.density).toInt())
            // The window behind the transparent WebView is painted with the theme surface, so no
            // default dialog background shows through.
            w.setBackgroundDrawable(ColorDrawable(PocketTheme.resolve(prefs).surface))
            w.setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT)
            // END gravity anchors the drawer to the right edge in left-to-right layouts and to the
            // left edge in right-to-left layouts.
            w.setGravity(Gravity.END)
            // Passing 0 removes the window animations, so the drawer appears and disappears
            // without a transition.
            w.setWindowAnimations(0)
            // Only a light dim is drawn over the content still visible beside the drawer.
            w.setDimAmount(0.25f)
        }
        dialog.show()
        // The dialog is returned so the caller can dismiss it or keep a reference to it.
        return dialog
    }
}
