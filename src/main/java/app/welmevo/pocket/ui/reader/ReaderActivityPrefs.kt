package app.welmevo.pocket.ui.reader

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import app.welmevo.pocket.databinding.SheetReaderPrefsBinding
import app.welmevo.pocket.ui.theme.PocketTheme
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import kotlin.reflect.KMutableProperty0
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Wires the preferences and speech buttons, paints the chrome in the reader's theme, and takes
 * the server's newer settings, showing them when they change anything.
 */
internal fun ReaderActivity.setUpPrefsAndSpeech() {
    binding.readerPrefsButton.setOnClickListener { showPrefsSheet() }
    binding.readerTtsButton.setOnClickListener { speech.toggle() }
    tintChrome()
    applyFullscreen()
    lifecycle.addObserver(LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_DESTROY) tts.stop() })
    lifecycleScope.launch {
        fun shown() = listOf(prefs.snapshot(), prefs.fullscreen, prefs.customThemes())
        val before = shown()
        prefs.pullFromServer()
        if (shown() != before) applyPrefs()
    }
}

/**
 * Shows the prefs on the page as it stands: each becomes `data-<key>` on `<html>` and `<body>`,
 * as [wrapSnapshot] writes them, and the custom themes' CSS goes in a style element of its own,
 * so no reload is needed. Then the chrome and the system bars follow.
 */
internal fun ReaderActivity.applyPrefs() {
    val attrs = JsonObject(prefs.snapshot().mapValues { JsonPrimitive(it.value) })
    val css = prefs.customThemes().mapIndexed { i, t -> t.toCssBlock(ReaderPrefs.CUSTOM_PREFIX + i) }.joinToString("\n")
    binding.readerWebview.evaluateJavascript(
        "(function (p, css) {" +
            " var els = [document.documentElement, document.body];" +
            " for (var k in p) for (var i = 0; i < els.length; i++) els[i].setAttribute('data-' + k, p[k]);" +
            " var s = document.getElementById('pocket-custom-themes');" +
            " if (!s) { s = document.createElement('style'); s.id = 'pocket-custom-themes'; document.head.appendChild(s); }" +
            " s.textContent = css;" +
            " })($attrs, ${ReaderActivity.jsString(css)})",
        null,
    )
    tintChrome()
    applyFullscreen()
}

/** The top bar, the page's ground and the status bar in the colours of [PocketTheme.resolve]. */
private fun ReaderActivity.tintChrome() {
    val t = PocketTheme.resolve(prefs)
    binding.root.setBackgroundColor(t.bg)
    binding.readerWebview.setBackgroundColor(t.bg)
    binding.readerLoading.setBackgroundColor(t.bg)
    binding.readerLoadingLabel.setTextColor(t.textDim)
    binding.readerTopBar.setBackgroundColor(t.surface)
    binding.readerTitle.setTextColor(t.text)
    binding.readerPrefsButton.setTextColor(t.text)
    val icons = ColorStateList.valueOf(t.text)
    listOf(binding.readerBack, binding.readerOriginal, binding.readerTtsButton, binding.readerMore,
        binding.readerPenUndo, binding.readerPenStyle).forEach { it.imageTintList = icons }
    // Keyed on the pen's on state (selected), which PenController then keeps.
    binding.readerPenButton.imageTintList =
        ColorStateList(arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()), intArrayOf(t.link, t.text))
    binding.readerProgress.progressTintList = ColorStateList.valueOf(t.rule)
    window.statusBarColor = t.surface
    WindowInsetsControllerCompat(window, binding.root).isAppearanceLightStatusBars = !t.isDark
}

/** Full screen hides the system bars; a swipe brings them back for a while. */
private fun ReaderActivity.applyFullscreen() {
    val bars = WindowInsetsControllerCompat(window, binding.root)
    if (prefs.fullscreen == "on") {
        bars.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        bars.hide(WindowInsetsCompat.Type.systemBars())
    } else {
        bars.show(WindowInsetsCompat.Type.systemBars())
    }
}

/** The sheet's groups of plain choices: the chip group, the pref it sets, and its values. */
private val TRANSLATION_PREFS = setOf("translateLang", "translateModel", "translationLayout", "tapTranslate")

private fun SheetReaderPrefsBinding.plainGroups() = listOf(
    Triple(groupSize, "size", ReaderPrefs.SIZES),
    Triple(groupLeading, "leading", ReaderPrefs.LEADINGS),
    Triple(groupWidth, "width", ReaderPrefs.WIDTHS),
    Triple(groupAlign, "align", ReaderPrefs.ALIGNS),
    Triple(groupParagraphs, "paragraphs", ReaderPrefs.PARAGRAPHS),
    Triple(groupDropcap, "dropcap", ReaderPrefs.DROPCAPS),
    Triple(groupHyphens, "hyphens", ReaderPrefs.HYPHENS),
    Triple(groupReadMode, "readMode", ReaderPrefs.READ_MODES),
    Triple(groupPageDir, "pageDir", ReaderPrefs.PAGE_DIRS),
    Triple(groupFullscreen, "fullscreen", ReaderPrefs.FULLSCREENS),
    Triple(groupTranslateLang, "translateLang", ReaderPrefs.TRANSLATE_LANGS),
    Triple(groupTranslateModel, "translateModel", ReaderPrefs.TRANSLATE_MODELS),
    Triple(groupTranslationLayout, "translationLayout", ReaderPrefs.TRANSLATION_LAYOUTS),
    Triple(groupTapTranslate, "tapTranslate", ReaderPrefs.TAP_TRANSLATE),
    Triple(groupDoubleTap, "doubleTap", ReaderPrefs.DOUBLE_TAPS),
)

/** The pref named [key], of those the sheet sets. */
private fun ReaderPrefs.pref(key: String): KMutableProperty0<String> = listOf(
    ::theme, ::font, ::size, ::leading, ::width, ::align, ::paragraphs, ::dropcap, ::hyphens, ::readMode,
    ::pageDir, ::fullscreen, ::translateLang, ::translateModel, ::translationLayout, ::tapTranslate, ::doubleTap,
).first { it.name == key }

/** How a value of the pref [key] reads on its chip. */
private fun optionLabel(key: String, value: String): String = when (key) {
    "translateModel" -> ReaderPrefs.TRANSLATE_MODEL_LABELS[value] ?: value
    "size" -> value.uppercase()
    else -> value.replaceFirstChar { it.uppercase() }
}

/** A chip of [group], one of whose chips is checked at a time. */
private fun choiceChip(group: ChipGroup, text: String, checked: Boolean, onPick: () -> Unit): Chip =
    Chip(group.context).apply {
        id = View.generateViewId()
        this.text = text
        isCheckable = true
        isChecked = checked
        setOnClickListener { onPick() }
    }.also(group::addView)

/**
 * The preferences sheet: a chip group a pref, each choice kept, sent to the server and shown on
 * the page at once. Fonts come from a menu or the picker of samples; voices come from the server.
 */
private fun ReaderActivity.showPrefsSheet() {
    val b = SheetReaderPrefsBinding.inflate(layoutInflater)
    val dialog = BottomSheetDialog(this)
    fillThemes(b.groupTheme, dialog)
    val font = Chip(this).apply { text = ReaderPrefs.FONT_LABELS[prefs.font] ?: prefs.font }
    font.setOnClickListener(OptionClickListener(this, ReaderPrefs.FONT_LABELS, "font", font, font))
    b.groupFont.addView(font)
    b.groupFont.addView(Chip(this).apply { text = "Samples…"; setOnClickListener { showFontPicker(font) } })
    for ((group, key, values) in b.plainGroups()) {
        val pref = prefs.pref(key)
        // The translation overlay reads its settings when it boots.
        val translation = key in TRANSLATION_PREFS
        for (v in values) choiceChip(group, optionLabel(key, v), pref.get() == v) {
            pref.set(v)
            applyPrefs()
            if (translation) bootTranslations()
        }
    }
    // The voice kept, until the server's voices replace the group.
    choiceChip(b.groupVoice, prefs.voice, true) {}
    lifecycleScope.launch { loadVoicesAndWire(b.groupVoice) }
    dialog.setContentView(b.root)
    dialog.show()
}

/** The built-in themes, then the custom ones (a long press edits or deletes one), then "New". */
private fun ReaderActivity.fillThemes(group: ChipGroup, dialog: BottomSheetDialog) {
    group.removeAllViews()
    for (t in ReaderPrefs.THEMES) choiceChip(group, optionLabel("theme", t), prefs.theme == t) { prefs.theme = t; applyPrefs() }
    prefs.customThemes().forEachIndexed { i, t ->
        val key = ReaderPrefs.CUSTOM_PREFIX + i
        choiceChip(group, t.name, prefs.theme == key) { prefs.theme = key; applyPrefs() }
            .setOnLongClickListener(OptionLongClickListener(this, i, t, group, dialog))
    }
    group.addView(Chip(this).apply {
        text = "New theme"
        // A new theme starts from the custom theme in use, else from the built-in palette.
        setOnClickListener { editCustomTheme(null, CustomTheme.defaultsFrom(prefs.customThemeFor(prefs.theme)), group, dialog) }
    })
}

/** A menu of [map]'s labels at [anchor]; the value picked is set as the pref [key] and [label] shows it. */
fun ReaderActivity.onOptionClick(map: Map<*, *>, key: String, anchor: View, label: TextView, v: View) {
    val entries = map.entries.toList()
    val popup = PopupMenu(this, anchor)
    entries.forEachIndexed { i, e -> popup.menu.add(0, i, i, e.value.toString()) }
    popup.setOnMenuItemClickListener { item ->
        val e = entries[item.itemId]
        prefs.pref(key).set(e.key.toString())
        label.text = e.value.toString()
        applyPrefs()
        true
    }
    popup.show()
}

/** A long press on a custom theme's chip: edit it or delete it. */
fun ReaderActivity.onOptionLongClick(index: Int, theme: CustomTheme, group: ChipGroup, dialog: BottomSheetDialog, v: View): Boolean {
    AlertDialog.Builder(this)
        .setTitle(theme.name)
        .setItems(arrayOf("Edit", "Delete")) { _, which ->
            if (which == 0) editCustomTheme(index, theme, group, dialog) else deleteCustomTheme(index, group, dialog)
        }
        .show()
    return true
}

/** The editor of a custom theme's name and colours (CSS colours); [index] null adds it and puts it in use. */
private fun ReaderActivity.editCustomTheme(index: Int?, theme: CustomTheme, group: ChipGroup, dialog: BottomSheetDialog) {
    val fields = listOf(
        "Name" to theme.name, "Background" to theme.bg, "Surface" to theme.surface, "Border" to theme.border,
        "Text" to theme.text, "Dim text" to theme.textDim, "Links" to theme.link, "Rules" to theme.rule,
        "Code background" to theme.codeBg, "Highlight" to theme.mark,
    )
    val form = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        val pad = (20 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad / 2, pad, 0)
    }
    val inputs = fields.map { (name, value) ->
        form.addView(TextView(this).apply { text = name })
        EditText(this).apply { setText(value); isSingleLine = true }.also(form::addView)
    }
    AlertDialog.Builder(this)
        .setTitle(if (index == null) "New theme" else "Edit theme")
        .setView(ScrollView(this).apply { addView(form) })
        .setPositiveButton("Save") { _, _ ->
            val v = inputs.map { it.text.toString().trim() }
            val edited = CustomTheme(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9])
            val list = prefs.customThemes().toMutableList()
            if (index == null) list += edited else list[index] = edited
            prefs.saveCustomThemes(list)
            if (index == null) prefs.theme = ReaderPrefs.CUSTOM_PREFIX + list.lastIndex
            fillThemes(group, dialog)
            applyPrefs()
        }
        .setNegativeButton("Cancel", null)
        .show()
}

/**
 * Custom themes are named by their place in the list, so the theme in use moves with the list:
 * a later one up by one; the deleted one gives way to the default theme.
 */
private fun ReaderActivity.deleteCustomTheme(index: Int, group: ChipGroup, dialog: BottomSheetDialog) {
    prefs.saveCustomThemes(prefs.customThemes().filterIndexed { i, _ -> i != index })
    val inUse = prefs.theme.takeIf { it.startsWith(ReaderPrefs.CUSTOM_PREFIX) }?.removePrefix(ReaderPrefs.CUSTOM_PREFIX)?.toIntOrNull()
    if (inUse == index) prefs.theme = "dark"
    else if (inUse != null && inUse > index) prefs.theme = ReaderPrefs.CUSTOM_PREFIX + (inUse - 1)
    fillThemes(group, dialog)
    applyPrefs()
}

/**
 * The font picker: a sheet whose rows show each font in its own face, which chips cannot; a font
 * picked through [FontPickerBridge] is put in use and [label] shows it.
 */
private fun ReaderActivity.showFontPicker(label: TextView) {
    val sheet = BottomSheetDialog(this)
    val wv = WebView(this)
    wv.settings.javaScriptEnabled = true
    wv.layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        (resources.displayMetrics.heightPixels * 0.62).toInt(),
    )
    wv.addJavascriptInterface(FontPickerBridge(wv) { slug ->
        prefs.font = slug
        label.text = ReaderPrefs.FONT_LABELS[slug] ?: slug
        applyPrefs()
        sheet.dismiss()
    }, "AndroidFont")
    val rows = ReaderPrefs.FONTS.joinToString("") { f ->
        val name = WebSheets.escHtml(ReaderPrefs.FONT_LABELS[f] ?: f)
        "<button class=\"row\" style='font-family:${ReaderPrefs.FONT_FAMILIES[f]}' onclick=\"AndroidFont.onPick('$f')\">" +
            (if (f == prefs.font) "✓ " else "") + "$name</button>"
    }
    wv.loadDataWithBaseURL("https://pocket.example/", WebSheets.chromeHtml(prefs, "<h3>Font</h3>$rows"), "text/html", "utf-8", null)
    sheet.setContentView(wv)
    sheet.show()
}
