package app.welmevo.pocket.ui.reader

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.Gravity
import android.view.Menu
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.CreateHighlightRequest
import app.welmevo.pocket.data.api.Highlight
import java.io.File
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** The marker colours of the page's highlight bar, in its order. */
private val HL_COLORS = linkedMapOf("yellow" to "#f4d03f", "green" to "#7dd87d", "blue" to "#7ec7e8", "pink" to "#f0a7c6")

private const val MENU_HIGHLIGHTS = 20
private const val MENU_CAPTURE = 21
private const val MENU_SHARE = 22
private const val MENU_EXPORT = 23

/** The more menu's highlight, share and export entries. */
internal fun ReaderActivity.addHighlightItems(menu: Menu) {
    menu.add(0, MENU_HIGHLIGHTS, 10, "Highlights")
    menu.add(0, MENU_CAPTURE, 11, "Capture image highlight")
    menu.add(0, MENU_SHARE, 12, "Share link")
    menu.add(0, MENU_EXPORT, 13, "Export")
}

internal fun ReaderActivity.onHighlightItem(itemId: Int) {
    when (itemId) {
        MENU_HIGHLIGHTS -> showHighlights()
        MENU_CAPTURE -> captureImageHighlight(null)
        MENU_SHARE -> showShareSheet()
        MENU_EXPORT -> showExportSheet()
    }
}

private fun ReaderActivity.runOnPage(js: String) = binding.readerWebview.post { binding.readerWebview.evaluateJavascript(js, null) }

private fun ReaderActivity.say(text: String) = runOnUiThread { Toast.makeText(this, text, Toast.LENGTH_SHORT).show() }

/**
 * A selection saved on the page. It goes out under an id of the app's own, so that when the
 * server is out of reach the queued create (`hl-create:`) is later sent with the id that the
 * page's mark and any edits queued after it already carry. Either way it is kept on the device.
 * In the app's scope: the reader may be closing.
 */
internal fun ReaderActivity.saveNewHighlight(text: String, prefix: String, suffix: String, color: String) {
    prefs.highlightColor = color
    val app = PocketApp.get()
    val id = app.offline.newClientId()
    val req = CreateHighlightRequest(text, prefix.ifEmpty { null }, suffix.ifEmpty { null }, color, kind = "text", id = id)
    app.appScope.launch {
        try {
            hlCall { fetchCreatedHighlight(articleId, req) }
        } catch (e: IOException) {
            app.offline.enqueue("hl-create:$id", "POST", "api/articles/$articleId/highlights",
                Json.encodeToString(CreateHighlightRequest.serializer(), req))
        } catch (e: Exception) {
            return@launch say("Couldn't save the highlight: ${e.message}")
        }
        val kept = Highlight(id, text, req.prefix, req.suffix, color, createdAt = Instant.now().toString())
        app.offline.mutateHighlights(articleId) { list -> list + kept }
        runOnPage("pocketHlOnSaved(${ReaderActivity.jsString(id)}, ${ReaderActivity.jsString(text)})")
    }
}

/** Asks for the note of highlight [id], then saves it (queued when offline) and shows it on the page. */
internal fun ReaderActivity.askHighlightNote(id: String, existing: String, onSaved: (String) -> Unit = {}) {
    val input = EditText(this).apply {
        setText(existing)
        minLines = 3
        gravity = Gravity.TOP
    }
    AlertDialog.Builder(this)
        .setTitle("Note")
        .setView(input)
        .setPositiveButton("Save") { _, _ ->
            val note = input.text.toString()
            runOnPage("pocketHlSetNote(${ReaderActivity.jsString(id)}, ${ReaderActivity.jsString(note)})")
            onSaved(note)
            PocketApp.get().appScope.launch { updateHighlightNote(this@askHighlightNote, id, note, articleId) }
        }
        .setNegativeButton("Cancel", null)
        .show()
}

/** Deletes highlight [id] (queued when offline); the page has taken its mark away already. */
internal fun ReaderActivity.removeHighlight(id: String) {
    PocketApp.get().appScope.launch { deleteHighlight(id, articleId) }
}

/** Marks the article's highlights on the page once it has loaded, edits still queued included. */
internal fun ReaderActivity.restoreHighlights() {
    if (articleKind == "pdf") return
    lifecycleScope.launch {
        val list = withContext(Dispatchers.IO) { loadAndRestoreHighlightList(articleId) }.filter { it.kind == "text" }
        if (list.isNotEmpty()) runOnPage("pocketHlRestore(${Json.encodeToString(ListSerializer(Highlight.serializer()), list)})")
    }
}

/** The highlights drawer: each highlight with its note or image, sorted as chosen, with its actions. */
internal fun ReaderActivity.showHighlights() = lifecycleScope.launch {
    val images = HashMap<String, String>()
    val base = PocketApp.get().api.baseUrl.removeSuffix("/")
    var list = withContext(Dispatchers.IO) { loadHighlights(articleId, base, images) }
    fun page() = WebSheets.chromeHtml(prefs, highlightsHtml(list, images, prefs.highlightSort))
    WebSheets.showDrawer(this@showHighlights, prefs, page()) { kind, arg, dialog, wv ->
        val id = arg.substringBefore(':')
        fun redraw(change: (List<Highlight>) -> List<Highlight>) {
            list = change(list)
            wv.loadDataWithBaseURL("https://pocket.example/", page(), "text/html", "utf-8", null)
        }
        when (kind) {
            "sort" -> {
                prefs.highlightSort = arg
                redraw { it }
            }
            "color" -> {
                val color = arg.substringAfter(':')
                runOnPage("pocketHlSetColor(${ReaderActivity.jsString(id)}, ${ReaderActivity.jsString(color)})")
                PocketApp.get().appScope.launch { setHighlightColor(id, color, articleId) }
                redraw { l -> l.map { if (it.id == id) it.copy(color = color) else it } }
            }
            "note" -> askHighlightNote(id, list.firstOrNull { it.id == id }?.note.orEmpty()) { note ->
                redraw { l -> l.map { if (it.id == id) it.copy(note = note) else it } }
            }
            "delete" -> {
                runOnPage("pocketHlRemove(${ReaderActivity.jsString(id)})")
                removeHighlight(id)
                redraw { l -> l.filterNot { it.id == id } }
            }
            "image" -> {
                dialog.dismiss()
                captureImageHighlight(id)
            }
        }
    }
}

/** The drawer's rows; ids are the app's or the server's UUIDs, safe inside the quoted handlers. */
private fun highlightsHtml(all: List<Highlight>, images: Map<String, String>, sort: String): String {
    val order = HL_COLORS.keys.toList()
    val list = when (sort) {
        "newest" -> all.sortedByDescending { h -> h.createdAt?.let { runCatching { Instant.parse(it) }.getOrNull() } }
        "color" -> all.sortedBy { order.indexOf(it.color ?: "yellow") }
        else -> all // the server lists them in the article's order
    }
    val sorts = listOf("page" to "In order", "newest" to "Newest", "color" to "Colour").joinToString("") { (key, label) ->
        "<button${if (key == sort) " class=\"on\"" else ""} onclick=\"AndroidSheet.act('sort','$key')\">$label</button>"
    }
    val head = "<div class=\"drawer-head\"><div class=\"drawer-bar\"><h3>Highlights</h3>" +
        "<button class=\"x\" onclick=\"AndroidSheet.act('close','')\">Close</button></div><div class=\"sort\">$sorts</div></div>"
    val rows = list.joinToString("") { h ->
        val act = { kind: String, arg: String, label: String -> "<a onclick=\"AndroidSheet.act('$kind','$arg')\">$label</a>" }
        val page = h.page?.let { "<span class=\"hl-meta\">Page $it</span>" }.orEmpty()
        val body = if (h.kind == "image") {
            images[h.id]?.let { "<img class=\"hl-img\" src=\"$it\">" } ?: "<span class=\"hl-meta\">Image</span>"
        } else {
            "<span class=\"hl-text\"><mark style=\"background:${HL_COLORS[h.color] ?: HL_COLORS["yellow"]}\">" +
                WebSheets.escHtml(h.text) + "</mark></span>"
        }
        val note = h.note?.takeIf { it.isNotBlank() }?.let { "<span class=\"note\">${WebSheets.escHtml(it)}</span>" }.orEmpty()
        val colors = if (h.kind == "image") "" else HL_COLORS.entries.joinToString("") { (key, hex) ->
            act("color", "${h.id}:$key", "<span class=\"dot\" style=\"background:$hex\"></span>")
        }
        val image = if (h.kind == "image") act("image", h.id, "Replace image") else ""
        "<div class=\"row\">$page$body$note<div class=\"acts\">$colors${act("note", h.id, "Note")}$image" +
            "${act("delete", h.id, "Delete")}</div></div>"
    }
    val empty = if (list.isEmpty()) "<p class=\"row disabled\">No highlights yet: select some text to make one.</p>" else ""
    return head + rows + empty
}

/**
 * Draws the part of the article in view into a JPEG and uploads it as a new image highlight, or
 * as the new image of highlight [updateId].
 */
internal fun ReaderActivity.captureImageHighlight(updateId: String?) {
    val wv = binding.readerWebview
    val shot = Bitmap.createBitmap(wv.width.coerceAtLeast(1), wv.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    // The view draws its whole content: shift it so the part scrolled into view lands on the bitmap.
    val canvas = Canvas(shot)
    canvas.translate(-wv.scrollX.toFloat(), -wv.scrollY.toFloat())
    wv.draw(canvas)
    val file = File(cacheDir, "highlight-capture.jpg")
    PocketApp.get().appScope.launch {
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        say(if (uploadScreenshot(file, updateId, articleId)) "Image highlight saved" else "Couldn't upload the image")
    }
}
