/*
 * Holds a named, serializable palette of color strings and renders it as a CSS rule setting custom
 * properties for one theme slug; defaultsFrom supplies a built-in dark palette when no theme is
 * given.
 */
package app.welmevo.pocket.ui.reader

import kotlinx.serialization.Serializable

/** User's custom theme palette. */
@Serializable
data class CustomTheme(
    val name: String,
    val bg: String,
    val surface: String,
    val border: String,
    val text: String,
    val textDim: String,
    val link: String,
    val rule: String,
    val codeBg: String,
    val mark: String,
) {
    /** Render the palette as a CSS-var block scoped to the given theme slug. */
    fun toCssBlock(slug: String): String {
        fun v(name: String, value: String) = "--$name: $value;"
        // The selector matches root or body whose data-theme equals slug, so slug "night" yields
        // :root[data-theme="night"], body[data-theme="night"] { --bg: …; … --mark: …; }, with
        // values pasted in unchanged.
        return ":root[data-theme=\"$slug\"], body[data-theme=\"$slug\"] { " +
            v("bg", bg) + " " +
            v("surface", surface) + " " +
            v("border", border) + " " +
            v("text", text) + " " +
            v("text-dim", textDim) + " " +
            v("link", link) + " " +
            v("rule", rule) + " " +
            v("code-bg", codeBg) + " " +
            v("mark", mark) +
            " }"
    }

    companion object {
        /**
         * A non-null argument is returned as is; null, the default, builds the fixed fallback
         * palette named Custom.
         */
        fun defaultsFrom(other: CustomTheme? = null): CustomTheme = other ?: CustomTheme(
            name = "Custom",
            bg = "#1a1a2e", surface = "#22223a", border = "#33304d",
            text = "#e8e6f5", textDim = "#9b96b8", link = "#cdb5ff",
            rule = "#e9c46a", codeBg = "#22223a", mark = "rgba(233, 196, 106, 0.35)",
        )
    }
}
