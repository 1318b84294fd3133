package app.welmevo.pocket.ui.reader

import android.content.Context
import android.content.SharedPreferences
import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.PatchSettingsRequest
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray

/**
 * Reader preferences: theme, font, size, leading, width, alignment, quick actions, translation, export
 * and highlight settings, and custom themes. Stored in SharedPreferences with a change stamp per field
 * and synced with the server's `readerPrefs` settings record (last write wins).
 */
class ReaderPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("reader-prefs", Context.MODE_PRIVATE)
    /**
     * Holds the per-field stamps used by mergeTimes. A key missing here means 0, which counts as
     * never touched.
     */
    private val meta = context.getSharedPreferences("reader-prefs-meta", Context.MODE_PRIVATE) // field → ms

    init { migrateLocalOnly(context) }

    private fun put(key: String, v: String) {
        // Storing the same value again returns here, so it neither refreshes the stamp nor starts
        // a push.
        if (prefs.getString(key, null) == v) return
        prefs.edit().putString(key, v).apply()
        // The stamp is wall-clock milliseconds and is compared against server stamps in
        // mergeTimes, so a later edit on any device wins.
        meta.edit().putLong(key, System.currentTimeMillis()).apply()
        schedulePush()
    }

    /** Lift the highlight and pen values kept in their own files into this record once, stamped 1 so
     *  any real change still wins the comparison. */
    private fun migrateLocalOnly(context: Context) {
        if (prefs.getBoolean("migratedLocalOnly", false)) return
        val e = prefs.edit(); val me = meta.edit()
        // A null value is skipped, so only keys present in the old files are moved.
        fun take(key: String, v: String?) { if (v != null) { e.putString(key, v); me.putLong(key, 1L) } }
        val hl = context.getSharedPreferences("pocket.reader.highlights", Context.MODE_PRIVATE)
        take("highlightSort", hl.getString("sort", null))
        take("highlightColor", hl.getString("lastColor", null))
        val pen = context.getSharedPreferences("pocket.reader.pen", Context.MODE_PRIVATE)
        // Pen values were stored as Int and Float there and are kept here as strings.
        if (pen.contains("color")) take("penColor", pen.getInt("color", 0).toString())
        if (pen.contains("width")) take("penWidth", pen.getFloat("width", 0f).toString())
        me.apply()
        // The flag goes in the same edit as the moved values, so they are written together.
        e.putBoolean("migratedLocalOnly", true).apply()
    }

    var theme: String get() = prefs.getString("theme", "dark") ?: "dark"; set(v) = put("theme", v)
    var font: String get() = prefs.getString("font", "system") ?: "system"; set(v) = put("font", v)
    var size: String get() = prefs.getString("size", "l") ?: "l"; set(v) = put("size", v)
    var leading: String get() = prefs.getString("leading", "normal") ?: "normal"; set(v) = put("leading", v)
    var width: String get() = prefs.getString("width", "normal") ?: "normal"; set(v) = put("width", v)
    var align: String get() = prefs.getString("align", "left") ?: "left"; set(v) = put("align", v)
    /** tight / normal / airy */
    var paragraphs: String get() = prefs.getString("paragraphs", "normal") ?: "normal"; set(v) = put("paragraphs", v)
    var dropcap: String get() = prefs.getString("dropcap", "off") ?: "off"; set(v) = put("dropcap", v) // off | on
    var hyphens: String get() = prefs.getString("hyphens", "off") ?: "off"; set(v) = put("hyphens", v) // off | on
    /** scroll | page */
    var readMode: String get() = prefs.getString("readMode", "scroll") ?: "scroll"; set(v) = put("readMode", v)
    /** horizontal | vertical (page turn direction) */
    var pageDir: String get() = prefs.getString("pageDir", "horizontal") ?: "horizontal"; set(v) = put("pageDir", v)
    /** off | on */
    var fullscreen: String get() = prefs.getString("fullscreen", "off") ?: "off"; set(v) = put("fullscreen", v)
    /** comma-separated quick-action keys */
    var quickActions: String get() = prefs.getString("quickActions", "readMode,tts,size,leading,theme") ?: "readMode,tts,size,leading,theme"; set(v) = put("quickActions", v)
    /** "true" | "false"; synced as a boolean */
    var quickPinned: String get() = prefs.getString("quickPinned", "false") ?: "false"; set(v) = put("quickPinned", v)
    var voice: String get() = prefs.getString("voice", "steffan") ?: "steffan"; set(v) = put("voice", v)
    /** target language (a TRANSLATE_LANGS member) */
    var translateLang: String get() = prefs.getString("translateLang", "English") ?: "English"; set(v) = put("translateLang", v)
    /** Model tier: fast, balanced, smart or best; other values are ignored. */
    var translateModel: String get() = prefs.getString("translateModel", "balanced") ?: "balanced"
        set(v) { if (v in TRANSLATE_MODELS) put("translateModel", v) }
    /** True once the translation view carries a change stamp. */
    val translationViewChosen: Boolean get() = meta.getLong("translationView", 0L) > 0L
    /** original | translation | side | sentences — how translations render by default. */
    var translationView: String get() = (prefs.getString("translationView", "side") ?: "side").takeIf { it in TRANSLATION_VIEWS } ?: "side"
        set(v) { if (v in TRANSLATION_VIEWS) put("translationView", v) }
    /** auto | stacked | columns — how the side-by-side pair lays out. */
    var translationLayout: String get() = (prefs.getString("translationLayout", "auto") ?: "auto").takeIf { it in TRANSLATION_LAYOUTS } ?: "auto"
        set(v) { if (v in TRANSLATION_LAYOUTS) put("translationLayout", v) }
    /** off | on */
    var tapTranslate: String get() = (prefs.getString("tapTranslate", "off") ?: "off").takeIf { it in TAP_TRANSLATE } ?: "off"
        set(v) { if (v in TAP_TRANSLATE) put("tapTranslate", v) }
    /** define | translate | both | off */
    var doubleTap: String get() = prefs.getString("doubleTap", "define") ?: "define"; set(v) = put("doubleTap", v)
    /** define | translate — which tab the lookup dialog opens on. */
    var lookupTab: String get() = prefs.getString("lookupTab", "define") ?: "define"; set(v) = put("lookupTab", v)
    var exportPreset: String get() = prefs.getString("exportPreset", "clean") ?: "clean"; set(v) = put("exportPreset", v)
    var exportCss: String get() = prefs.getString("exportCss", "") ?: ""; set(v) = put("exportCss", v)
    var highlightSort: String get() = prefs.getString("highlightSort", "page") ?: "page"; set(v) = put("highlightSort", v)
    /** Last highlight color picked. */
    var highlightColor: String get() = prefs.getString("highlightColor", "yellow") ?: "yellow"; set(v) = put("highlightColor", v)
    /** Last-used drawing pen color and width. */
    var penColor: Int? get() = prefs.getString("penColor", null)?.toIntOrNull(); set(v) { if (v != null) put("penColor", v.toString()) }
    var penWidth: Float? get() = prefs.getString("penWidth", null)?.toFloatOrNull(); set(v) { if (v != null) put("penWidth", v.toString()) }

    // Custom themes (synced as one list under customThemes).
    fun customThemes(): List<CustomTheme> = try {
        // Any decode failure reads as an empty list. The stored string itself is kept.
        json.decodeFromString(
            ListSerializer(CustomTheme.serializer()),
            prefs.getString("custom_themes", "[]") ?: "[]",
        )
    } catch (_: Exception) {
        emptyList()
    }
    fun saveCustomThemes(list: List<CustomTheme>) {
        prefs.edit().putString("custom_themes", json.encodeToString(
            ListSerializer(CustomTheme.serializer()), list)).apply()
        // The list is stamped and pushed on every save, even when the content is unchanged.
        meta.edit().putLong(THEMES_META, System.currentTimeMillis()).apply()
        schedulePush()
    }
    /**
     * For example, "custom-2" gives index 2. A non-numeric, negative or out-of-range index gives
     * null.
     */
    fun customThemeFor(themeKey: String): CustomTheme? = if (themeKey.startsWith(CUSTOM_PREFIX))
        themeKey.removePrefix(CUSTOM_PREFIX).toIntOrNull()?.let { customThemes().getOrNull(it) } else null

    // Sync with the server settings record

    /** Current values under lower-case wire keys. */
    fun snapshot(): Map<String, String> = mapOf(
        "theme" to theme, "font" to font, "size" to size, "leading" to leading, "width" to width, "align" to align,
        "paragraphs" to paragraphs, "dropcap" to dropcap, "hyphens" to hyphens, "readmode" to readMode,
        "pagedir" to pageDir, "quickactions" to quickActions, "quickpinned" to quickPinned,
        "doubletap" to doubleTap, "taptranslate" to tapTranslate,
    )

    fun schedulePush(delayMs: Long = 1200) {
        // pendingPushJob is shared by every instance, so the cancel and replace happen under one
        // lock.
        synchronized(Companion) {
            pendingPushJob?.cancel()
            // Each call cancels the previous job, so a burst of edits sends one push, 1200 ms
            // after the last edit.
            pendingPushJob = syncScope.launch {
                // Cancellation during the wait lands here and ends the job before anything is
                // sent.
                try { delay(delayMs) } catch (_: Exception) { return@launch }
                try { pushToServer() } catch (_: Exception) { /* push failures are dropped */ }
            }
        }
    }

    private suspend fun pushToServer() {
        val api = runCatching { PocketApp.get().api.pocket }.getOrNull() ?: return
        val req = buildPatch()
        try {
            // What adopt returns is ignored here, so a kept local value does not start another
            // push from this path. A null body leaves local state as it is.
            adopt(api.patchSettings(req).data ?: return)
        } catch (_: IOException) {
            // Offline: hand the patch to the offline queue.
            runCatching {
                // Only an IOException queues the patch. The queue gets the same request body under
                // one fixed key.
                PocketApp.get().offline.enqueue("settings:reader", "PATCH", "api/pocket/settings",
                    json.encodeToString(PatchSettingsRequest.serializer(), req))
            }
        } catch (_: Exception) { /* other failures are dropped */ }
    }

    /** Pull the server record and adopt it; push again when a local value was kept. Quiet on failure. */
    suspend fun pullFromServer() {
        val api = runCatching { PocketApp.get().api.pocket }.getOrNull() ?: return
        val data = try { api.getSettings().data ?: return } catch (_: Exception) { return }
        // A delay of 0 pushes the kept local values right after the pull.
        if (adopt(data)) schedulePush(0)
    }

    /** JSON element for one synced local field: quick actions as an array, quickPinned as a boolean,
     *  pen values as numbers (null when unset), everything else as a string. */
    private fun localJson(key: String): JsonElement = when (key) {
        "quickActions" -> JsonArray(quickActions.split(",").filter { it.isNotBlank() }.map { JsonPrimitive(it) })
        "quickPinned" -> JsonPrimitive(quickPinned == "true")
        "penColor" -> penColor?.let { JsonPrimitive(it) } ?: JsonNull
        "penWidth" -> penWidth?.let { JsonPrimitive(it) } ?: JsonNull
        else -> JsonPrimitive(snapshotAll()[key].orEmpty())
    }

    /** String-valued synced fields under their local keys. */
    private fun snapshotAll(): Map<String, String> = mapOf(
        "theme" to theme, "font" to font, "size" to size, "leading" to leading, "width" to width, "align" to align,
        "paragraphs" to paragraphs, "dropcap" to dropcap, "hyphens" to hyphens, "readMode" to readMode,
        "pageDir" to pageDir, "fullscreen" to fullscreen, "voice" to voice, "translateLang" to translateLang,
        "translateModel" to translateModel, "translationView" to translationView,
        "translationLayout" to translationLayout, "tapTranslate" to tapTranslate, "doubleTap" to doubleTap,
        "lookupTab" to lookupTab, "exportPreset" to exportPreset, "exportCss" to exportCss,
        "highlightSort" to highlightSort, "highlightColor" to highlightColor,
    )

    /** Writes a server value in its local string form; arrays become comma lists. */
    private fun storeFromJson(e: SharedPreferences.Editor, key: String, el: JsonElement) {
        val v = when {
            // A null or an object leaves the stored value untouched.
            el is JsonNull -> return
            // Non-primitive array items are dropped. A stored "a,b" and ["a","b"] round-trip to
            // each other.
            el is JsonArray -> el.mapNotNull { (it as? JsonPrimitive)?.content }.joinToString(",") // quickActions
            // Booleans and numbers keep their text form, so quickPinned stays "true" or "false"
            // and penWidth reads back with toFloatOrNull.
            el is JsonPrimitive -> el.content
            else -> return
        }
        e.putString(key, v)
    }

    /** Patch with every field stamped on this device, plus the stamps keyed by their record path. */
    private fun buildPatch(): PatchSettingsRequest {
        val rpMeta = mutableMapOf<String, JsonElement>()
        val rp = buildJsonObject {
            for (k in SYNCED) {
                val t = meta.getLong(k, 0L)
                // Values migrated with stamp 1 count as touched and are sent.
                if (t <= 0L) continue // never touched on this device
                val v = localJson(k)
                // A pen value that was never set is left out rather than sent as null.
                if (v is JsonNull) continue
                put(k, v)
                // The stamp is keyed by its path in the record, for example theme stamped at 5000
                // gives {"readerPrefs.theme": 5000}.
                rpMeta["readerPrefs.$k"] = JsonPrimitive(t)
            }
        }
        val data = buildJsonObject {
            put("readerPrefs", rp)
            val themesT = meta.getLong(THEMES_META, 0L)
            if (themesT > 0L) {
                putJsonArray("customThemes") {
                    // Each theme goes through the encoder, so fields at their default values are
                    // sent too.
                    for (t in customThemes()) add(Json.parseToJsonElement(json.encodeToString(CustomTheme.serializer(), t)))
                }
                // The whole list shares the single stamp THEMES_META.
                rpMeta["customThemes"] = JsonPrimitive(themesT)
            }
        }
        return PatchSettingsRequest(data, JsonObject(rpMeta))
    }

    /** Apply a server record field by field under [mergeTimes]. Returns true when a stamped local value
     *  was kept, so the caller pushes again. */
    private fun adopt(data: JsonObject): Boolean {
        // Without _meta every server stamp reads as 0.
        val srvMeta = data["_meta"] as? JsonObject ?: JsonObject(emptyMap())
        // Stamps go through a double, so both "5000" and "5000.0" read as 5000. A missing or
        // unparsable stamp reads as 0.
        fun ts(path: String): Long = (srvMeta[path] as? JsonPrimitive)?.content?.toDoubleOrNull()?.toLong() ?: 0L
        // Numeric values compare as numbers, so "5" and "5.0" count as the same value.
        fun sameValue(a: JsonElement, b: JsonElement): Boolean = if (a is JsonPrimitive && b is JsonPrimitive &&
            a.content.toDoubleOrNull() != null && b.content.toDoubleOrNull() != null)
            a.content.toDouble() == b.content.toDouble() else a.toString() == b.toString()
        var localNewer = false
        // Writes are collected and applied at the end, so the meta reads in the loop still see the
        // stamps from before the adopt.
        val e = prefs.edit(); val me = meta.edit()
        val rp = data["readerPrefs"] as? JsonObject ?: JsonObject(emptyMap())
        for (k in SYNCED) {
            when (mergeTimes(rp.containsKey(k), ts("readerPrefs.$k"), meta.getLong(k, 0L),
                    sameValue = rp[k]?.let { sameValue(it, localJson(k)) } == true)) {
                Merge.TAKE_SERVER -> {
                    val v = rp.getValue(k)
                    // A JSON null on the server writes nothing, but a positive server stamp is
                    // still copied.
                    storeFromJson(e, k, v)
                    // With a server stamp of 0 the value is taken but the local stamp is left
                    // alone. For example, server 0 against local 0 takes the value and keeps it
                    // unstamped, so buildPatch does not send it back.
                    ts("readerPrefs.$k").takeIf { it > 0 }?.let { me.putLong(k, it) }
                }
                Merge.KEEP_LOCAL_PUSH -> localNewer = true
                // The value already matches, so only the stamp is lowered to the server's and
                // nothing is pushed.
                Merge.ALIGN -> me.putLong(k, ts("readerPrefs.$k"))
                Merge.KEEP -> Unit
            }
        }
        val themes = data["customThemes"] as? JsonArray
        // Identical content lets an older server stamp align instead of counting as a local change.
        val sameThemes = themes != null && runCatching { json.decodeFromString(
            ListSerializer(CustomTheme.serializer()), themes.toString()) == customThemes() }.getOrDefault(false)
        when (mergeTimes(themes != null, ts("customThemes"), meta.getLong(THEMES_META, 0L),
                sameValue = sameThemes)) {
            Merge.TAKE_SERVER -> {
                // An empty array clears the list.
                val list = themes!!.mapNotNull { runCatching { json.decodeFromString(CustomTheme.serializer(), it.toString()) }.getOrNull() }
                e.putString("custom_themes", json.encodeToString(ListSerializer(CustomTheme.serializer()), list))
                ts("customThemes").takeIf { it > 0 }?.let { me.putLong(THEMES_META, it) }
            }
            Merge.KEEP_LOCAL_PUSH -> localNewer = true
            Merge.ALIGN -> me.putLong(THEMES_META, ts("customThemes"))
            Merge.KEEP -> Unit
        }
        e.apply(); me.apply()
        return localNewer
    }

    enum class Merge { TAKE_SERVER, KEEP_LOCAL_PUSH, ALIGN, KEEP }

    companion object {
        /** Theme-key prefix for custom themes; the rest of the key is the list index. */
        const val CUSTOM_PREFIX = "custom-"

        /** Reader fields synced with the server settings record. */
        val SYNCED = listOf(
            "theme", "font", "size", "leading", "width", "align", "paragraphs", "dropcap", "hyphens",
            "readMode", "pageDir", "fullscreen", "quickActions", "quickPinned", "voice", "translateLang", "translateModel", "translationView", "translationLayout",
            "tapTranslate", "doubleTap", "lookupTab", "exportPreset", "exportCss", "highlightSort", "highlightColor",
            "penColor", "penWidth",
        )
        /** Custom-theme list's merge clock key (one clock for the whole list). */
        private const val THEMES_META = "__customThemes"
        /** Process-wide push debounce. */
        private var pendingPushJob: Job? = null
        /**
         * SupervisorJob keeps one failed push from cancelling the scope for later pushes.
         */
        private val syncScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /** Who wins for one synced field: the server when it holds the field stamped at or after the local
         *  stamp; the same value under an older, nonzero server stamp aligns the local stamp to it;
         *  otherwise a stamped local edit is kept and pushed. */
        fun mergeTimes(onServer: Boolean, serverT: Long, localT: Long, sameValue: Boolean = false): Merge = when {
            // A tie goes to the server. For example, server 200 against local 200 gives
            // TAKE_SERVER.
            onServer && serverT >= localT -> Merge.TAKE_SERVER
            // For example, server 100 against local 200 with the same value gives ALIGN. With a
            // different value it gives KEEP_LOCAL_PUSH. A server stamp of 0 never aligns.
            onServer && serverT > 0 && sameValue -> Merge.ALIGN
            // A field missing on the server with a local stamp of 50 is pushed. With a local stamp
            // of 0 it gives KEEP.
            localT > 0 -> Merge.KEEP_LOCAL_PUSH
            else -> Merge.KEEP
        }

        val THEMES = listOf(
            "light", "sepia", "cream", "mint", "rose", "high-contrast", "nord-light",
            "dark", "solarized", "nord", "gruvbox", "dracula",
        )
        val FONTS = listOf(
            "fraunces", "literata", "newsreader", "playfair-display", "dm-serif-display", "cormorant-garamond",
            "spectral", "source-serif-4", "lora", "crimson-pro", "ebgaramond", "ibm-plex-serif", "merriweather",
            "bitter", "pt-serif", "domine", "inter", "atkinson", "space-grotesk", "dm-sans",
            "ibm-plex-sans", "source-sans-3", "lato", "open-sans", "nunito-sans", "plus-jakarta-sans",
            "mono", "ibm-plex-mono", "fira-code", "system",
        )
        /** CSS font-family stacks per font key. */
        val FONT_FAMILIES = mapOf(
            "system" to "-apple-system, system-ui, \"Helvetica Neue\", Arial, sans-serif",
            "fraunces" to "\"Fraunces\", Georgia, serif",
            "literata" to "\"Literata\", Georgia, serif",
            "newsreader" to "\"Newsreader\", Georgia, serif",
            "playfair-display" to "\"Playfair Display\", Georgia, serif",
            "dm-serif-display" to "\"DM Serif Display\", Georgia, serif",
            "cormorant-garamond" to "\"Cormorant Garamond\", Garamond, Georgia, serif",
            "spectral" to "\"Spectral\", Georgia, serif",
            "source-serif-4" to "\"Source Serif 4\", Georgia, serif",
            "lora" to "\"Lora\", Georgia, serif",
            "crimson-pro" to "\"Crimson Pro\", Georgia, serif",
            "ebgaramond" to "\"EB Garamond\", Garamond, Georgia, serif",
            "ibm-plex-serif" to "\"IBM Plex Serif\", Georgia, serif",
            "merriweather" to "\"Merriweather\", Georgia, serif",
            "bitter" to "\"Bitter\", Georgia, serif",
            "pt-serif" to "\"PT Serif\", Georgia, serif",
            "domine" to "\"Domine\", Georgia, serif",
            "inter" to "\"Inter\", system-ui, sans-serif",
            "atkinson" to "\"Atkinson Hyperlegible\", system-ui, sans-serif",
            "space-grotesk" to "\"Space Grotesk\", system-ui, sans-serif",
            "dm-sans" to "\"DM Sans\", system-ui, sans-serif",
            "ibm-plex-sans" to "\"IBM Plex Sans\", system-ui, sans-serif",
            "source-sans-3" to "\"Source Sans 3\", system-ui, sans-serif",
            "lato" to "\"Lato\", system-ui, sans-serif",
            "open-sans" to "\"Open Sans\", system-ui, sans-serif",
            "nunito-sans" to "\"Nunito Sans\", system-ui, sans-serif",
            "plus-jakarta-sans" to "\"Plus Jakarta Sans\", system-ui, sans-serif",
            "mono" to "\"JetBrains Mono\", ui-monospace, SFMono-Regular, Menlo, monospace",
            "ibm-plex-mono" to "\"IBM Plex Mono\", ui-monospace, monospace",
            "fira-code" to "\"Fira Code\", ui-monospace, monospace",
        )
        val FONT_LABELS = mapOf(
            "system" to "System", "fraunces" to "Fraunces", "literata" to "Literata", "newsreader" to "Newsreader",
            "playfair-display" to "Playfair Display", "dm-serif-display" to "DM Serif Display",
            "cormorant-garamond" to "Cormorant Garamond", "spectral" to "Spectral", "source-serif-4" to "Source Serif 4",
            "lora" to "Lora", "crimson-pro" to "Crimson Pro", "ebgaramond" to "EB Garamond", "ibm-plex-serif" to "IBM Plex Serif",
            "merriweather" to "Merriweather", "bitter" to "Bitter", "pt-serif" to "PT Serif", "domine" to "Domine",
            "inter" to "Inter", "atkinson" to "Atkinson Hyperlegible", "space-grotesk" to "Space Grotesk", "dm-sans" to "DM Sans",
            "ibm-plex-sans" to "IBM Plex Sans", "source-sans-3" to "Source Sans 3", "lato" to "Lato", "open-sans" to "Open Sans",
            "nunito-sans" to "Nunito Sans", "plus-jakarta-sans" to "Plus Jakarta Sans",
            "mono" to "JetBrains Mono", "ibm-plex-mono" to "IBM Plex Mono", "fira-code" to "Fira Code",
        )
        val SIZES = listOf("xxs", "xs", "s", "m", "l", "xl", "xxl", "xxxl", "4xl", "5xl", "6xl", "7xl")
        val LEADINGS = listOf("tight", "normal", "loose", "wide", "widest")
        val WIDTHS = listOf("narrow", "normal", "wide")
        val ALIGNS = listOf("left", "justify")
        val PARAGRAPHS = listOf("tight", "normal", "airy")
        val DROPCAPS = listOf("off", "on")
        val HYPHENS = listOf("off", "on")
        val READ_MODES = listOf("scroll", "page")
        val PAGE_DIRS = listOf("horizontal", "vertical")
        val FULLSCREENS = listOf("off", "on")
        val DOUBLE_TAPS = listOf("define", "translate", "both", "off")

        /** Target languages offered for translation. */
        val TRANSLATE_LANGS = listOf("English", "Spanish", "French", "German", "Italian",
            "Portuguese", "Dutch", "Swedish", "Polish", "Russian", "Ukrainian", "Greek",
            "Turkish", "Arabic", "Hebrew", "Hindi", "Chinese (Simplified)", "Japanese", "Korean", "Vietnamese", "Latin")
        /** Translation model tier keys. */
        val TRANSLATE_MODELS = listOf("fast", "balanced", "smart", "best")
        /** Display names per tier. */
        val TRANSLATE_MODEL_LABELS = mapOf("fast" to "Haiku", "balanced" to "Sonnet", "smart" to "Opus", "best" to "Fable")
        val TRANSLATION_VIEWS = listOf("original", "translation", "side", "sentences")
        val TRANSLATION_LAYOUTS = listOf("auto", "stacked", "columns")
        /** Tap-to-translate; off by default. */
        val TAP_TRANSLATE = listOf("off", "on")

        /**
         * ignoreUnknownKeys lets themes with extra fields still decode. encodeDefaults writes
         * every field.
         */
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    }
}
