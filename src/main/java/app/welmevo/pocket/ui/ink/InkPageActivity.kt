package app.welmevo.pocket.ui.ink

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.R
import app.welmevo.pocket.data.api.PatchNotePageRequest
import app.welmevo.pocket.ink.InkDocument
import app.welmevo.pocket.ink.InkSurface
import app.welmevo.pocket.ink.InkSurfaces
import app.welmevo.pocket.ink.InkTool

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * A handwritten page: an ink canvas whose document is saved as JSON in the
 * page's `content`.
 */
class InkPageActivity : AppCompatActivity() {

    private val prefs: SharedPreferences by lazy { getSharedPreferences("pocket.ink", MODE_PRIVATE) }

    private var pageId = ""
    private var pageTitle: String? = null
    private lateinit var surface: InkSurface
    private lateinit var titleView: TextView
    private lateinit var statusView: TextView
    private var dirty = false
    private var saveJob: Job? = null

    // Watches the main thread while the page is open.
    private var watchdog: MainThreadWatchdog? = null

    private val palette = listOf(
        Color.parseColor("#1a1a1a"), // ink black
        Color.parseColor("#e2402f"), // red
        Color.parseColor("#f4c534"), // yellow
        Color.parseColor("#3aa76d"), // green
        Color.parseColor("#4a90d9"), // blue
        Color.WHITE,                 // white
    )
    private val sizes = listOf(3f, 6f, 10f, 16f)
    private lateinit var swatches: List<View>
    private lateinit var sizeViews: List<View>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pageId = intent.getStringExtra(EXTRA_PAGE_ID) ?: ""
        pageTitle = intent.getStringExtra(EXTRA_TITLE)
        // Without a page id there is nothing to load or save into.
        if (pageId.isEmpty()) { finish(); return }
        // The handler is installed before take, so a crash from this point on is recorded for the
        // next open.
        InkCrashLog.install(this)
        // If the previous session crashed, show its stack trace instead.
        InkCrashLog.take(this)?.let { trace ->
            showTrace("previous session\n\n$trace")
            // With a stored trace, the page is not set up and the watchdog is not started on this
            // open.
            return
        }
        // Started before setUpPage so a stall during setup is also watched. It is stopped in
        // onDestroy.
        watchdog = MainThreadWatchdog(this).also { it.start() }
        try {
            setUpPage()
        } catch (t: Throwable) {
            // A setup failure is recorded and shown on screen instead of closing the activity.
            InkCrashLog.record(this, t)
            showTrace(Log.getStackTraceString(t))
        }
    }

    private fun setUpPage() {
        setContentView(R.layout.activity_ink_page)
        titleView = findViewById(R.id.ink_title)
        statusView = findViewById(R.id.ink_status)
        titleView.text = pageTitle ?: "Handwritten page"
        // Long-press the title for pen tuning.
        titleView.setOnLongClickListener { showPenTuning(); true }

        // The surface starts with an empty document. load replaces it when the request returns, so
        // writing is possible before then.
        surface = InkSurfaces.create(this, InkDocument())
        surface.setOnChange { scheduleSave(); refreshStatus() }
        findViewById<FrameLayout>(R.id.ink_host)
            .addView(
                surface.view,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
            )
        // Order matters. The toolbar selects the default tool and size, then fast pen is applied,
        // and the status is announced after that so it shows the final state.
        wireToolbar()
        applyFastPenPreference()
        announceInkSpeed()
        load()
    }

    /**
     * Show a stack trace on screen, replacing the content view, and copy it to
     * the clipboard.
     */
    private fun showTrace(trace: String) {
        val traceView = TextView(this).apply {
            // The screen shows at most 6000 characters, but the clipboard gets the full trace.
            text = trace.take(6000)
            setTextIsSelectable(true)
            setPadding(24, 24, 24, 24)
            textSize = 11f
            setTextColor(Color.BLACK)
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Color.WHITE)
            addView(traceView)
        })
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("ink error", trace))
        Toast.makeText(this, "Error copied to clipboard", Toast.LENGTH_LONG).show()
    }

    /** Run a suspend step, surfacing failures on screen instead of to the void. */
    private fun safeLaunch(what: String, block: suspend () -> Unit) {
        lifecycleScope.launch {
            try {
                block()
            } catch (t: Throwable) {
                InkCrashLog.record(this@InkPageActivity, t)
                setStatus("Error")
                showTrace("while $what\n\n${Log.getStackTraceString(t)}")
            }
        }
    }

    private fun load() {
        safeLaunch("loading the page") {
            // On failure the empty canvas stays, and later saves send the canvas as it stands.
            runCatching { PocketApp.get().api.pocket.getNotePage(pageId) }
                .onSuccess { resp ->
                    pageTitle = resp.page.title
                    titleView.text = resp.page.title
                    // A page with no content passes null through to parse.
                    surface.load(InkDocument.parse(resp.page.content?.toString()))
                }
                .onFailure {
                    Toast.makeText(
                        this,
                        "Could not load this page — writing will still save",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
        }
    }

    /** Compose the status line from the surface's display status plus a transient message. */
    private fun setStatus(text: String) {
        // setStatus can run after setup failed part way, so the views may not exist yet.
        if (!::statusView.isInitialized) return
        val displayStatus = if (::surface.isInitialized) surface.displayStatus else ""
        // Blank parts are dropped so no separator dangles: an empty display status plus "Saved"
        // shows just "Saved".
        statusView.text = listOf(displayStatus, text).filter { it.isNotBlank() }
            .joinToString("  ·  ")
    }

    private fun refreshStatus() {
        if (!::statusView.isInitialized) return
        // Keep only the transient message after the last separator and rebuild the line, so the
        // surface's display status is re-read. For example, "Fast pen  ·  Saving…" keeps
        // "Saving…".
        setStatus((statusView.text?.toString() ?: "").substringAfterLast("·").trim())
    }

    private fun scheduleSave() {
        dirty = true
        setStatus("Saving…")
        // Debounce: each change cancels the pending save, so one save runs 2.5 s after the last
        // change.
        saveJob?.cancel()
        saveJob = lifecycleScope.launch {
            delay(SAVE_DEBOUNCE_MS)
            runCatching { save() }.onFailure {
                // A save cancelled by a newer change is no failure: that change's save follows.
                if (it is CancellationException) throw it
                InkCrashLog.record(this@InkPageActivity, it)
                setStatus("Save failed")
            }
        }
    }

    private suspend fun save() {
        val doc = surface.document
        val body = PatchNotePageRequest(
            title = pageTitle,
            content = Json.parseToJsonElement(doc.encode()),
        )
        // On failure dirty stays true, so the next change or onPause sends the page again.
        runCatching { PocketApp.get().api.pocket.patchNotePage(pageId, body) }
            .onSuccess { dirty = false; setStatus("Saved") }
            .onFailure { if (it is CancellationException) throw it; setStatus("Offline — will retry") }
    }

    override fun onResume() {
        super.onResume()
        if (::surface.isInitialized) surface.onResume()
    }

    /**
     * Long-press the title: a tick box per pen tuning option of this surface,
     * plus a reset to the defaults.
     */
    private fun showPenTuning() {
        // Each row is a label, a tuning key and its current on state.
        val rows = surface.tuningOptions
        if (rows.isEmpty()) {
            Toast.makeText(this, "No pen tuning on this device", Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("Pen tuning")
            .setMultiChoiceItems(
                rows.map { it.first }.toTypedArray(),
                rows.map { it.third }.toBooleanArray(),
            ) { _, which, checked ->
                // Applies immediately, while the dialog is still open.
                surface.setTuning(rows[which].second, checked)
            }
            .setPositiveButton("Done", null)
            .setNeutralButton("Reset") { _, _ ->
                surface.resetTuning()
                Toast.makeText(this, "Pen settings reset", Toast.LENGTH_SHORT).show()
            }
            .show()
    }

    /**
     * Engage fast pen mode on open unless the user turned it off. If the arming
     * flag is still set, the last attempt did not survive, so fast pen is turned
     * off instead.
     */
    private fun applyFastPenPreference() {
        if (!surface.rawInputAvailable) return
        // The arming flag is still set only if the process died before the delayed clear in
        // setFastPen ran. Both flags are cleared, so fast pen stays off until the stylus button is
        // long-pressed again.
        if (prefs.getBoolean(KEY_ARMING, false)) {
            prefs.edit().putBoolean(KEY_ARMING, false).putBoolean(KEY_FAST_PEN, false).apply()
            setStatus("Fast pen off")
            Toast.makeText(
                this,
                "Fast pen mode was turned off — it did not survive last time. Long-press the " +
                    "stylus button to try again.",
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        // Fast pen defaults to on; only a stored false keeps it off on open.
        if (!prefs.contains(KEY_FAST_PEN) || prefs.getBoolean(KEY_FAST_PEN, true)) {
            setFastPen(true, announce = false)
        }
    }

    private fun setFastPen(on: Boolean, announce: Boolean = true) {
        if (!on) {
            // Clear the arming flag as well, so turning fast pen off on purpose is never read as a
            // failed attempt on the next open.
            prefs.edit().putBoolean(KEY_FAST_PEN, false).putBoolean(KEY_ARMING, false).apply()
            surface.rawInputEnabled = false
            if (announce) Toast.makeText(this, "Fast pen off — plain Android input", Toast.LENGTH_SHORT).show()
            return
        }
        // Set the arming flag before enabling; if the process dies in between,
        // applyFastPenPreference turns fast pen off on the next open.
        prefs.edit().putBoolean(KEY_ARMING, true).putBoolean(KEY_FAST_PEN, true).apply()
        surface.rawInputEnabled = true
        // Read the flag back rather than trusting the assignment: the surface can refuse it, and
        // the message and status below follow what it actually kept.
        val took = surface.rawInputEnabled
        if (announce) {
            Toast.makeText(
                this,
                if (took) "Fast pen on" else "This device did not accept fast pen mode",
                Toast.LENGTH_SHORT,
            ).show()
        }
        // An empty message leaves only the surface's display status on the line.
        setStatus(if (took) "Fast pen" else "")
        // Clear the arming flag once fast pen has run for a while, in the app's scope, so leaving
        // the page sooner does not leave it set.
        PocketApp.get().appScope.launch { delay(5_000); prefs.edit().putBoolean(KEY_ARMING, false).apply() }
    }

    override fun onDestroy() {
        super.onDestroy()
        watchdog?.stop()
        watchdog = null
        if (::surface.isInitialized) surface.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        if (!::surface.isInitialized) return
        surface.onPause()
        // Flush unsaved ink at once instead of waiting out the debounce. The pending job is
        // cancelled so the same document is not sent twice. In the app's scope, so leaving the
        // page (onDestroy cancels lifecycleScope) does not abort the request.
        if (dirty) {
            saveJob?.cancel()
            PocketApp.get().appScope.launch(Dispatchers.Main.immediate) { runCatching { save() }.onFailure { InkCrashLog.record(this@InkPageActivity, it) } }
        }
    }

    private fun wireToolbar() {
        val toolButtons = mapOf(
            InkTool.PEN to findViewById<ImageButton>(R.id.tool_pen),
            InkTool.HIGHLIGHTER to findViewById<ImageButton>(R.id.tool_highlighter),
            InkTool.ERASER to findViewById<ImageButton>(R.id.tool_eraser),
        )
        toolButtons.forEach { (tool, button) ->
            button.setOnClickListener { selectTool(toolButtons, tool) }
        }

        val swatchRow = findViewById<LinearLayout>(R.id.ink_swatches)
        val density = resources.displayMetrics.density
        // 32 dp square swatch: 64 px at density 2.
        val swatchPx = (32 * density).toInt()
        swatches = palette.map { color ->
            val dot = View(this).apply {
                background = ContextCompat.getDrawable(this@InkPageActivity, R.drawable.ink_swatch_bg)
                foreground = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(color)
                    setSize((20 * density).toInt(), (20 * density).toInt())
                }
                foregroundGravity = Gravity.CENTER
                contentDescription = "Ink colour"
                layoutParams = LinearLayout.LayoutParams(swatchPx, swatchPx).apply {
                    marginStart = (3 * density).toInt()
                }
                setOnClickListener {
                    surface.color = color
                    // Picking a colour implies drawing with it.
                    if (surface.tool == InkTool.ERASER) selectTool(toolButtons, InkTool.PEN)
                    // Identity comparison, so only the tapped swatch is highlighted.
                    swatches.forEach { v -> v.isSelected = v === this }
                    // Fast pen only draws near-black ink; say so.
                    announceInkSpeed(color)
                }
            }
            swatchRow.addView(dot)
            dot
        }
        // This only highlights the first swatch; it does not set surface.color.
        swatches.first().isSelected = true

        val sizeRow = findViewById<LinearLayout>(R.id.ink_sizes)
        sizeViews = sizes.map { px ->
            val dot = View(this).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(0xFF111111.toInt())
                }
                contentDescription = "${px.toInt()} pixel stroke"
                // Every dot is at least 4 dp. At density 2, the 3 px size gives 6 px and is raised
                // to 8.
                val d = (px * density).toInt().coerceAtLeast((4 * density).toInt())
                layoutParams = LinearLayout.LayoutParams(d, d).apply {
                    marginStart = (8 * density).toInt()
                    marginEnd = (8 * density).toInt()
                    gravity = Gravity.CENTER_VERTICAL
                }
                setOnClickListener { selectSize(px) }
            }
            sizeRow.addView(dot)
            dot
        }

        findViewById<ImageButton>(R.id.ink_back).setOnClickListener { finish() }
        findViewById<ImageButton>(R.id.ink_undo).setOnClickListener { surface.undo() }
        findViewById<ImageButton>(R.id.ink_redo).setOnClickListener { surface.redo() }
        val stylusBtn = findViewById<ImageButton>(R.id.ink_stylus_only)
        stylusBtn.setOnClickListener {
            surface.stylusOnly = !surface.stylusOnly
            stylusBtn.isSelected = surface.stylusOnly
        }
        // Transcribe on demand rather than as the user writes.
        findViewById<ImageButton>(R.id.ink_transcribe).setOnClickListener { transcribe() }
        // Long-press the stylus button to toggle fast pen mode.
        stylusBtn.setOnLongClickListener {
            if (!surface.rawInputAvailable) {
                Toast.makeText(this, "Fast pen mode is not available on this device", Toast.LENGTH_SHORT).show()
            } else {
                setFastPen(!surface.rawInputEnabled)
            }
            true
        }

        selectTool(toolButtons, InkTool.PEN)
        selectSize(6f)
    }

    private fun selectTool(toolButtons: Map<InkTool, ImageButton>, tool: InkTool) {
        surface.tool = tool
        toolButtons.forEach { (t, b) -> b.isSelected = t == tool }
        // Sensible default weight for the chosen marker.
        if (tool == InkTool.HIGHLIGHTER && surface.sizePx < 10f) selectSize(16f)
        if (tool == InkTool.PEN && surface.sizePx > 10f) selectSize(6f)
    }

    /** Near-black ink: dark and nearly grey. */
    private fun isMonoInk(c: Int): Boolean {
        val r = Color.red(c)
        val g = Color.green(c)
        val b = Color.blue(c)
        // Near-black means the brightest channel is under 60 and the channels differ by less than
        // 24. #1a1a1a (26,26,26) passes; white fails.
        return maxOf(r, g, b) < 60 && maxOf(r, g, b) - minOf(r, g, b) < 24
    }

    /**
     * Say what the pen is doing, when the device has fast pen mode at all.
     */
    private fun announceInkSpeed(color: Int = surface.color) {
        if (!surface.rawInputAvailable) return
        val msg = when {
            // Checked in order: fast pen off, then colour, then whether raw input is engaged.
            !surface.rawInputEnabled -> surface.displayStatus
            !isMonoInk(color) -> "Fast pen: black only"
            surface.rawInputEngaged -> "Fast pen"
            else -> "Fast pen unavailable"
        }
        setStatus(msg)
    }

    private fun selectSize(px: Float) {
        surface.sizePx = px
        // Exact float equality holds because px always comes from the sizes list or the same
        // literals.
        sizeViews.forEachIndexed { i, v -> v.isSelected = sizes[i] == px }
        // Dark dot for the selected size, light for the rest.
        sizeViews.forEachIndexed { i, v ->
            val bg = v.background as? GradientDrawable ?: return@forEachIndexed
            bg.setColor(if (sizes[i] == px) 0xFF111111.toInt() else 0xFFAAAAAA.toInt())
        }
    }

    private fun transcribe() {
        // With no strokes there is nothing to save or recognise.
        if (surface.document.strokeCount == 0) {
            Toast.makeText(this, "Nothing written on this page yet", Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            // Save first, then transcribe.
            saveJob?.cancel()
            save()
            setStatus("Transcribing…")
            runCatching { InkRecognizer.recognize(this@InkPageActivity, pageId, surface) }
                .onSuccess { text -> setStatus(if (text.isBlank()) "No handwriting found" else "Transcribed") }
                .onFailure { err ->
                    setStatus("Transcription failed")
                    Toast.makeText(this@InkPageActivity, err.message ?: "Transcription failed", Toast.LENGTH_LONG).show()
                }
        }
    }

    companion object {
        const val EXTRA_PAGE_ID = "page_id"
        const val EXTRA_TITLE = "title"
        private const val SAVE_DEBOUNCE_MS = 2500L
        // Whether fast pen mode is on, and the flag that turns it off again if
        // enabling it killed the process last time.
        private const val KEY_FAST_PEN = "fast_pen"
        private const val KEY_ARMING = "fast_pen_arming"

        /**
         * The title may be null. The page then shows "Handwritten page" until load returns the
         * real title.
         */
        fun intent(context: Context, pageId: String, title: String?): Intent =
            Intent(context, InkPageActivity::class.java)
                .putExtra(EXTRA_PAGE_ID, pageId)
                .putExtra(EXTRA_TITLE, title)
    }
}
