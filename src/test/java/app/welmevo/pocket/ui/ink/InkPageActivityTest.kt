/*
 * Tests the handwritten page screen, InkPageActivity, against the test server. Pages are created
 * through the app's API and opened with open, which waits for the load. Drawing is done by
 * dispatching synthetic MotionEvents to the InkSurface inside ink_host. Assertions read the
 * surface's in-memory InkDocument, its rendered pixels, the status text and the content stored on
 * the server. Every controller opened is kept in opened so that close can pause, stop and destroy
 * it after the test; a test that destroys one itself removes it from that list first.
 */
package app.welmevo.pocket.ui.ink

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.welmevo.pocket.R
import app.welmevo.pocket.ServerRule
import app.welmevo.pocket.data.api.CreateNotebookRequest
import app.welmevo.pocket.data.api.PatchNotePageRequest
import app.welmevo.pocket.ink.InkDocument
import app.welmevo.pocket.ink.InkSurface
import app.welmevo.pocket.waitFor
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class InkPageActivityTest {
    @get:Rule val rule = ServerRule()

    /**
     * Controllers still running, closed in order by close after each test.
     */
    private val opened = ArrayList<ActivityController<InkPageActivity>>()

    @Before fun signIn() = rule.signIn()

    // Closing stops each page's watchdog, which would otherwise outlive the test.
    @After fun close() = opened.forEach { it.pause().stop().destroy() }

    /** A new notebook's first page, through the server's routes. */
    private fun newPage(content: String? = null): String = runBlocking {
        val api = rule.app.api.pocket
        // A new notebook holds exactly one page, so single() picks it from the server's notes.
        val page = rule.server.notes.of(api.createNotebook(CreateNotebookRequest("Sketches")).notebook.id).single()
        // Optional content replaces the page's content, parsed as JSON, before the page is opened.
        content?.let { api.patchNotePage(page.id, PatchNotePageRequest(content = Json.parseToJsonElement(it))) }
        page.id
    }

    /** Opens [id] and waits for its load. */
    private fun open(id: String): ActivityController<InkPageActivity> {
        val c = Robolectric.buildActivity(InkPageActivity::class.java, InkPageActivity.intent(rule.app, id, null))
        // Recorded before setup, so close still reaches the controller if the load fails.
        opened += c
        val a = c.setup().get()
        // Waits until the title differs from "Handwritten page"; once loaded, the title shows the
        // notebook's name, "Sketches".
        waitFor { a.findViewById<TextView>(R.id.ink_title)?.text != "Handwritten page" }
        return c
    }

    private fun surface(a: InkPageActivity) = a.findViewById<FrameLayout>(R.id.ink_host)!!.getChildAt(0) as InkSurface

    /**
     * Gives n + 1 evenly spaced points from start to end inclusive. With the default n = 80,
     * line(40f, 60f, 200f, 60f) steps 2 px along x.
     */
    private fun line(x0: Float, y0: Float, x1: Float, y1: Float, n: Int = 80) =
        (0..n).map { x0 + (x1 - x0) * it / n to y0 + (y1 - y0) * it / n }

    /** One touch from down to up through [points], as [tool] would send it. */
    private fun stroke(v: View, points: List<Pair<Float, Float>>, tool: Int = MotionEvent.TOOL_TYPE_FINGER) {
        // All events share this down time, and each comes 8 ms after the previous one, so 81
        // points span 640 ms.
        val down = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) {
                0 -> MotionEvent.ACTION_DOWN
                points.lastIndex -> MotionEvent.ACTION_UP
                else -> MotionEvent.ACTION_MOVE
            }
            // One pointer with id 0, of the given tool type, at a fixed pressure of 0.5. The tool
            // type is what lets stylus-only mode and the eraser end tell fingers from pens.
            val props = MotionEvent.PointerProperties().apply { id = 0; toolType = tool }
            val coords = MotionEvent.PointerCoords().apply { this.x = x; this.y = y; pressure = 0.5f }
            // The arguments after the coordinates are: meta and button state 0, precision 1 in x
            // and y, device 0, edge flags 0, touchscreen source and flags 0.
            val e = MotionEvent.obtain(
                down, down + i * 8L, action, 1, arrayOf(props), arrayOf(coords), 0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0,
            )
            // Dispatched on the calling thread; the tests read the document right after, so each
            // stroke must land before this returns.
            v.dispatchTouchEvent(e)
            // Returns the event to the platform's pool once it has been dispatched.
            e.recycle()
        }
    }

    private fun click(a: InkPageActivity, id: Int) = a.findViewById<View>(id)!!.performClick()

    private fun status(a: InkPageActivity) = a.findViewById<TextView>(R.id.ink_status)!!.text.toString()

    /**
     * The page content as the server holds it for "reader".
     */
    private fun stored(id: String) = rule.server.notes.get("reader", id)!!.content

    /**
     * Native graphics mode makes draw render real pixels, which the bitmap check below depends on.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun drawsPenAndHighlighterStrokesAndStylusOnlyIgnoresFingers() {
        // Starts from a page saved with one stroke, id "old", so the load of existing content is
        // checked first.
        val id = newPage("""{"v":1,"layers":[{"strokes":[{"id":"old","tool":"pen","color":-16777216,""" +
            """"sizePx":6,"points":[{"x":100,"y":1500,"p":0.5,"t":0}]}]}]}""")
        val a = open(id).get()
        val s = surface(a)
        assertEquals("Sketches", a.findViewById<TextView>(R.id.ink_title)!!.text)
        assertEquals(listOf("old"), s.document.layers[0].strokes.map { it.id })

        val red = Color.parseColor("#e2402f")
        // Swatch 1 is the red the asserts expect, and size 0 is picked for the pen. The
        // highlighter keeps the swatch's RGB at alpha 89 and its own size: 16, against the pen's
        // 3.
        a.findViewById<LinearLayout>(R.id.ink_swatches)!!.getChildAt(1).performClick()
        a.findViewById<LinearLayout>(R.id.ink_sizes)!!.getChildAt(0).performClick()
        stroke(s.view, line(40f, 60f, 200f, 60f))
        click(a, R.id.tool_highlighter)
        stroke(s.view, line(40f, 120f, 200f, 120f))

        // drop(1) skips the preloaded "old" stroke.
        val (pen, marker) = s.document.layers[0].strokes.drop(1)
        assertEquals(listOf("pen", "highlighter"), listOf(pen.tool, marker.tool))
        assertEquals(listOf(red, Color.argb(89, 0xe2, 0x40, 0x2f)), listOf(pen.color, marker.color))
        assertEquals(listOf(3f, 16f), listOf(pen.sizePx, marker.sizePx))
        // The finished strokes are drawn where they were written.
        val bmp = Bitmap.createBitmap(s.view.width, s.view.height, Bitmap.Config.ARGB_8888)
        s.view.draw(Canvas(bmp))
        // The pen line runs along y = 60, so a pixel on it is exactly the opaque red. The
        // translucent highlighter is only checked for not being white.
        assertEquals(red, bmp.getPixel(120, 60))
        assertNotEquals(Color.WHITE, bmp.getPixel(120, 120))

        // With stylus only on, the finger stroke adds nothing, so the count stays at 3 (old, pen
        // and highlighter). The stylus stroke is kept.
        click(a, R.id.ink_stylus_only)
        stroke(s.view, line(40f, 180f, 200f, 180f))
        assertEquals(3, s.document.strokeCount)
        stroke(s.view, line(40f, 200f, 200f, 200f), MotionEvent.TOOL_TYPE_STYLUS)
        assertEquals(4, s.document.strokeCount)
    }

    @Test fun eraserRemovesCrossedStrokesAndUndoRedoStepThrough() {
        val a = open(newPage()).get()
        val s = surface(a)
        stroke(s.view, line(40f, 60f, 200f, 60f))
        stroke(s.view, line(40f, 160f, 200f, 160f))
        val (top, bottom) = s.document.layers[0].strokes.map { it.id }
        // Kept so that whole strokes, not just ids, can be compared after redo.
        val drawn = s.document.layers[0].strokes[1]

        click(a, R.id.ink_undo)
        assertEquals(listOf(top), s.document.layers[0].strokes.map { it.id })
        // Redone, the stroke is the one drawn, whatever the pen has been set to since.
        a.findViewById<LinearLayout>(R.id.ink_swatches)!!.getChildAt(1).performClick()
        click(a, R.id.ink_redo)
        assertEquals(listOf(top, bottom), s.document.layers[0].strokes.map { it.id })
        assertEquals(drawn, s.document.layers[0].strokes[1])

        // The stylus's eraser end, then the eraser tool, each across one stroke.
        stroke(s.view, line(120f, 140f, 120f, 180f, 40), MotionEvent.TOOL_TYPE_ERASER)
        assertEquals(listOf(top), s.document.layers[0].strokes.map { it.id })
        click(a, R.id.tool_eraser)
        stroke(s.view, line(120f, 40f, 120f, 80f, 40), MotionEvent.TOOL_TYPE_STYLUS)
        assertEquals(0, s.document.strokeCount)

        // Undo gives back what each erase pass took, then goes on to the strokes drawn; redo
        // erases again.
        click(a, R.id.ink_undo)
        assertEquals(listOf(top), s.document.layers[0].strokes.map { it.id })
        click(a, R.id.ink_undo)
        assertEquals(listOf(top, bottom), s.document.layers[0].strokes.map { it.id })
        // After both erases have been undone, s.undo() returns true and takes back the drawing of
        // the bottom stroke, leaving only top.
        assertTrue(s.undo())
        assertEquals(listOf(top), s.document.layers[0].strokes.map { it.id })
        // The first redo redraws bottom and the second erases it again, so top alone remains.
        click(a, R.id.ink_redo)
        click(a, R.id.ink_redo)
        assertEquals(listOf(top), s.document.layers[0].strokes.map { it.id })
    }

    @Test fun savesAfterAPauseAndOnLeavingAndSaysWhenOffline() {
        val id = newPage()
        val c = open(id)
        val a = c.get()
        val s = surface(a)
        val main = shadowOf(Looper.getMainLooper())

        // The status reads "Saving…" right after a stroke; idling the main looper for 2.5 s lets
        // the delayed save go out.
        stroke(s.view, line(40f, 60f, 200f, 60f))
        assertEquals("Saving…", status(a))
        main.idleFor(Duration.ofMillis(2500))
        waitFor { status(a) == "Saved" }
        assertEquals(1, InkDocument.parse(stored(id).toString()).strokeCount)

        stroke(s.view, line(40f, 100f, 200f, 100f))
        // Pausing saves the second stroke without waiting for the delay, and resume brings the
        // activity back for the offline part.
        c.pause()
        waitFor { InkDocument.parse(stored(id).toString()).strokeCount == 2 }
        c.resume()

        // With the server stopped, the delayed save fails and the status says it will retry.
        rule.server.stop()
        stroke(s.view, line(40f, 140f, 200f, 140f))
        main.idleFor(Duration.ofMillis(2500))
        waitFor { status(a) == "Offline — will retry" }
    }

    @Test fun leavingBeforeTheSavesPauseEndsStillSaves() {
        val id = newPage()
        val c = open(id)
        stroke(surface(c.get()).view, line(40f, 60f, 200f, 60f))
        // The activity is destroyed right after drawing, yet the pending save must still reach the
        // server. The status is then read from the destroyed activity's view.
        c.pause().stop().destroy()
        // Already destroyed here, so close must not take it through the lifecycle again.
        opened -= c
        waitFor { InkDocument.parse(stored(id).toString()).strokeCount == 1 && status(c.get()) == "Saved" }
    }

    @Test fun transcribeStoresRecognisedTextOrSaysThereIsNothing() {
        val id = newPage()
        val a = open(id).get()
        val s = surface(a)
        // An empty page only shows a toast.
        click(a, R.id.ink_transcribe)
        assertEquals("Nothing written on this page yet", ShadowToast.getTextOfLatestToast())

        // "1" and "0", written as one usually writes them.
        stroke(s.view, line(60f, 60f, 60f, 160f))
        // For i from 0 to 40, the angle goes once round from 0 to 2π. At i = 0 the point is (130,
        // 60), the top, and at i = 10 it is (100, 110), so the loop goes left first around an
        // ellipse 60 wide and 100 tall, centred at (130, 110).
        stroke(s.view, (0..40).map { 130f + 30f * sin(-it * Math.PI / 20).toFloat() to 110f - 50f * cos(it * Math.PI / 20).toFloat() })
        click(a, R.id.ink_transcribe)
        waitFor { status(a) == "Transcribed" }
        // The recognized text is stored in the page's server content under recognizedText.
        assertEquals("10", stored(id)!!.jsonObject["recognizedText"]!!.jsonPrimitive.content)
    }

    @Test fun aRecordedCrashIsShownOnTheNextOpen() {
        val id = newPage()
        open(id)
        // The exception thrown on the new thread goes uncaught to the default handler, and join
        // makes sure that has happened before the page is opened again.
        Thread { throw IllegalStateException("pen driver died") }.apply { start(); join() }

        val a = open(id).get()
        // In place of the page, the content view is a ScrollView holding one TextView with the
        // trace; the same text is also put on the clipboard.
        val trace = ((a.window.decorView.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as ScrollView)
            .getChildAt(0) as TextView).text.toString()
        assertTrue(trace, trace.startsWith("previous session") && "pen driver died" in trace)
        val clip = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertTrue("pen driver died" in clip.getItemAt(0).text)
        // Shown once: the open after that shows the page.
        assertTrue(open(id).get().findViewById<View>(R.id.ink_host) != null)
    }
}
