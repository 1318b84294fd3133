package app.welmevo.pocket.ui.reader

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.welmevo.pocket.R
import app.welmevo.pocket.data.api.TtsVoice
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the available TTS voices and builds a one-tap voice picker, grouped
 * by language, right after [group] in its parent. If no voices could be
 * loaded, the layout is left untouched.
 */
internal suspend fun ReaderActivity.loadVoicesAndWire(group: ChipGroup) {
    // A failed fetch becomes an empty list, so the static group stays visible and nothing is
    // added.
    val voices: List<TtsVoice> = withContext(Dispatchers.IO) {
        runCatching { fetchVoices() }
    }.getOrNull() ?: emptyList()
    if (voices.isEmpty()) return

    val parent = group.parent as? ViewGroup ?: return
    // Remove any previous voice group we may have added
    val voiceTag = "pocket-voice-picker"
    (0 until parent.childCount).map { parent.getChildAt(it) }
        .filter { it.tag == voiceTag }
        .forEach { parent.removeView(it) }
    // Hide the static voice group; the picker below replaces it.
    group.visibility = View.GONE

    val wrapper = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        tag = voiceTag
    }
    // Group by language for cleaner organization
    val byLang = voices.groupBy { it.lang ?: "??" }
    val ordered = listOf("en-US", "en-GB", "en-CA", "en-AU", "en-NZ", "en-IE", "en-IN", "en-KE", "en-NG", "en-ZA", "en-TZ")
    // Languages missing from ordered come after the listed ones; the stable sort keeps them in
    // first-seen order, so en-US comes before fr-FR.
    val langKeys = byLang.keys.sortedBy { ordered.indexOf(it).takeIf { i -> i >= 0 } ?: ordered.size }

    for (lang in langKeys) {
        val label = TextView(this).apply {
            text = languageDisplayName(lang)
            textSize = 11f
            setTextColor(getColor(R.color.pocket_text_dim))
            // Padding is given in dp: at density 2.0, 10 becomes 20 px.
            setPadding(0, (10 * resources.displayMetrics.density).toInt(), 0, (4 * resources.displayMetrics.density).toInt())
        }
        wrapper.addView(label)

        val cg = ChipGroup(this).apply {
            chipSpacingHorizontal = (6 * resources.displayMetrics.density).toInt()
            // Single selection holds only within this group; the click listener clears chips in
            // the other groups.
            isSingleSelection = true
        }
        for (v in byLang.getValue(lang)) {
            // A blank label falls back to the key; "en-us-aria" becomes "En Us Aria".
            val titleText = (v.label.takeIf { it.isNotBlank() } ?: v.key)
                .replace('-', ' ')
                .split(' ')
                .joinToString(" ") { w -> w.replaceFirstChar { it.uppercase() } }
            val chip = Chip(cg.context).apply {
                id = View.generateViewId()
                text = titleText
                isCheckable = true
                isChecked = v.key == prefs.voice
                setOnClickListener {
                    prefs.voice = v.key
                    tts.setVoice(v.key)
                    // Single-select across groups: uncheck siblings.
                    children(wrapper).filterIsInstance<ChipGroup>()
                        .filter { it != cg }
                        .forEach { other ->
                            for (i in 0 until other.childCount) {
                                (other.getChildAt(i) as? Chip)?.isChecked = false
                            }
                        }
                }
            }
            cg.addView(chip)
        }
        wrapper.addView(cg)
    }
    // Insert voice picker right after the static voice group.
    val insertIdx = parent.indexOfChild(group) + 1
    // The index is taken after old pickers were removed, so the wrapper lands directly after
    // group.
    parent.addView(wrapper, insertIdx)
}

/** The server's voices; a failure is thrown to the caller. */
internal suspend fun ReaderActivity.fetchVoices(): List<TtsVoice>? = loadTtsVoices().getOrThrow()

/** A language tag's name in the device's language; a tag with none ("??") stands for itself. */
internal fun ReaderActivity.languageDisplayName(tag: String): String =
    Locale.forLanguageTag(tag).displayName.ifEmpty { tag }

internal fun ReaderActivity.children(g: ViewGroup): Sequence<View> = g.childrenSequence()
