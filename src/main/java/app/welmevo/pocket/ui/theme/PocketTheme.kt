package app.welmevo.pocket.ui.theme

import android.graphics.Color
import app.welmevo.pocket.ui.reader.ReaderPrefs

/**
 * A reader colour palette. Values are Android ARGB [Int]s parsed from colour strings.
 */
data class PocketTheme(
    val bg: Int,
    val surface: Int,
    val border: Int,
    val text: Int,
    val textDim: Int,
    val link: Int,
    val rule: Int,
    val codeBg: Int,
    val mark: Int,
) {
    /** True when the background's perceived luminance is low. */
    val isDark: Boolean get() = Color.red(bg) * 0.299 + Color.green(bg) * 0.587 + Color.blue(bg) * 0.114 < 140

    companion object {
        /** The canned themes, by id. */
        val THEMES: Map<String, PocketTheme> = mapOf(
            "light" to fromHex("#f5efe6", "#ffffff", "#dddddd", "#1a1a2e", "#555555", "#2a4365", "#d4af37", "#ece5d8", "#f4d03f"),
            "sepia" to fromHex("#f4ecd8", "#fbf6e6", "#d9ceb1", "#3a2e1f", "#6b5a42", "#6b3a1c", "#b08442", "#e8dfc4", "#f4c95d"),
            "cream" to fromHex("#fbf3e3", "#fff9eb", "#e7dcc4", "#2c2616", "#6b5a3a", "#8b5a1c", "#d4af37", "#efe5cb", "#ffe28a"),
            "mint" to fromHex("#effaf3", "#f7fdf9", "#c7e6d4", "#1c3a2c", "#527c66", "#2f7d59", "#5fa884", "#dff0e6", "#b5e6c5"),
            "rose" to fromHex("#fdf2f4", "#fff7f9", "#ecc7d2", "#3a1c25", "#7d5260", "#ad3d65", "#e07a99", "#f4dde4", "#f7b7c8"),
            "high-contrast" to fromHex("#ffffff", "#ffffff", "#000000", "#000000", "#333333", "#0000ee", "#000000", "#f0f0f0", "#ffe600"),
            "nord-light" to fromHex("#eceff4", "#e5e9f0", "#d8dee9", "#2e3440", "#4c566a", "#5e81ac", "#88c0d0", "#d8dee9", "#ebcb8b"),
            "dark" to fromHex("#16161d", "#1e1e26", "#2c2c36", "#e6e1d3", "#9aa0ab", "#ffd17a", "#d4af37", "#23232c", "#b88a1f"),
            "solarized" to fromHex("#002b36", "#073642", "#094553", "#fdf6e3", "#93a1a1", "#b58900", "#cb4b16", "#073642", "#b58900"),
            "nord" to fromHex("#2e3440", "#3b4252", "#434c5e", "#eceff4", "#d8dee9", "#88c0d0", "#5e81ac", "#3b4252", "#ebcb8b"),
            "gruvbox" to fromHex("#282828", "#32302f", "#3c3836", "#ebdbb2", "#a89984", "#fabd2f", "#d65d0e", "#3c3836", "#b57614"),
            "dracula" to fromHex("#282a36", "#343746", "#44475a", "#f8f8f2", "#bd93f9", "#8be9fd", "#ff79c6", "#44475a", "#f1fa8c"),
        )

        /**
         * Color.parseColor throws on a malformed string, so a bad entry in THEMES fails when the
         * companion is first initialised rather than falling back.
         */
        private fun fromHex(
            bg: String, surface: String, border: String, text: String, textDim: String,
            link: String, rule: String, codeBg: String, mark: String,
        ) = PocketTheme(
            Color.parseColor(bg), Color.parseColor(surface), Color.parseColor(border),
            Color.parseColor(text), Color.parseColor(textDim), Color.parseColor(link),
            Color.parseColor(rule), Color.parseColor(codeBg), Color.parseColor(mark),
        )

        /** Parses a [Color.parseColor] string or an `rgb(a)(…)` string; [fallback] when unparseable. */
        private fun parse(value: String, fallback: Int): Int {
            // Trimmed so padding around an otherwise valid colour string still parses.
            val v = value.trim()
            return runCatching { Color.parseColor(v) }.getOrElse {
                // Only reached when parseColor rejects the value. find matches anywhere in the
                // string, so text around an rgb()/rgba() call is ignored.
                val m = Regex(
                    """rgba?\(\s*(\d+)\s*,\s*(\d+)\s*,\s*(\d+)(?:\s*,\s*([0-9.]+))?\s*\)""",
                ).find(v) ?: return fallback
                // A component above 255 is taken as 255, as CSS does; one too long to be a number
                // gives the fallback.
                val (r, g, b) = (1..3).map { m.groupValues[it].toIntOrNull()?.coerceAtMost(255) ?: return fallback }
                // An absent alpha group, or one like "1.2.3" that is not a number, gives 1.0,
                // fully opaque.
                val a = m.groupValues[4].toDoubleOrNull() ?: 1.0
                // Alpha is scaled from the 0–1 range. For example, 0.5 gives 127.5, truncated to
                // 127, and anything above 1 clamps to 255.
                Color.argb((a * 255).toInt().coerceIn(0, 255), r, g, b)
            }
        }

        /**
         * Resolves the active theme: a custom theme for the selected id, parsed slot by
         * slot over the "dark" palette; otherwise the canned theme for that id, or
         * "dark" when the id is unknown.
         */
        fun resolve(prefs: ReaderPrefs): PocketTheme {
            // getValue throws for a missing key, but "dark" is always present in THEMES.
            val base = THEMES.getValue("dark")

            // A custom theme with the selected id takes precedence over a canned theme of the same
            // id.
            val c = prefs.customThemeFor(prefs.theme)
            if (c != null) {
                // Each slot falls back to its dark colour on its own, so one unparseable value
                // does not discard the rest.
                return PocketTheme(
                    bg = parse(c.bg, base.bg),
                    surface = parse(c.surface, base.surface),
                    border = parse(c.border, base.border),
                    text = parse(c.text, base.text),
                    textDim = parse(c.textDim, base.textDim),
                    link = parse(c.link, base.link),
                    rule = parse(c.rule, base.rule),
                    codeBg = parse(c.codeBg, base.codeBg),
                    mark = parse(c.mark, base.mark),
                )
            }

            return THEMES[prefs.theme] ?: base
        }
    }
}
