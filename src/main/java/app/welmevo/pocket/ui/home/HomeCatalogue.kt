/*
 * Holds the fixed set of home-screen widget kinds as plain data, built once when the object is
 * first used. Each definition's typed options and card actions let the editor build a settings
 * form for it. ALL is the single ordered source, and BY_TYPE, def and GROUPS are all derived from
 * it. titleFor and showsTitle combine a widget's stored values with its definition to decide the
 * heading text and whether the heading is drawn at all.
 */
package app.welmevo.pocket.ui.home

/**
 * The widget catalogue — what the editor offers to add. Data, not screens: each [Def] carries
 * enough shape for the editor to build a settings form for it, and a default for its title.
 */
object HomeCatalogue {

    /**
     * Tells the editor which control to build for an option; only SELECT reads choices and only
     * NUMBER reads min and max.
     */
    enum class OptionType { TOGGLE, SELECT, NUMBER, TEXT }

    /**
     * One setting in a widget's form; key is the name the value is stored under on the widget, and
     * only the default field that matches type is meaningful.
     */
    data class Option(
        val key: String,
        val label: String,
        val type: OptionType,
        /** SELECT choices, as (value, display) pairs. */
        val choices: List<Pair<String, String>> = emptyList(),
        val boolDefault: Boolean = false,
        val stringDefault: String = "",
        val intDefault: Int = 0,
        /** NUMBER bounds. */
        val min: Int = 1,
        val max: Int = 99,
        val placeholder: String = "",
    )

    /**
     * A button offered on a widget's card; id is the value code matches on, label is the text
     * shown.
     */
    data class Action(val id: String, val label: String)

    /**
     * Positional arguments run type, name, blurb, group, defaultTitle, which is how the entries in
     * ALL fill defaultTitle without naming it.
     */
    data class Def(
        val type: String,
        val name: String,
        val blurb: String,
        /** Group the widget is listed under. */
        val group: String,
        /** Heading used when the widget has no custom one; falls back to [name] when empty. */
        val defaultTitle: String = "",
        /** Whether the heading shows when the widget hasn't set "showTitle" itself. */
        val showTitleByDefault: Boolean = true,
        val options: List<Option> = emptyList(),
        /** Actions offered on the card. */
        val actions: List<Action> = emptyList(),
    ) {
        /**
         * Resolves the heading text: a non-blank custom title wins, then a shelf's source-based
         * title, then defaultTitle, then name.
         */
        fun titleFor(w: HomeWidget): String {
            // Trimming means a title of only spaces counts as unset, and a set title is returned
            // without surrounding whitespace.
            val custom = w.str("title").trim()
            // A shelf with the title "  Mine " shows "Mine" and never reaches the source lookup.
            if (custom.isNotEmpty()) return custom
            // A shelf's default heading depends on the source it shows.
            if (type == "shelf") return SHELF_TITLES[w.str("source", "favorites")] ?: "Shelf"
            // A greeting has an empty defaultTitle, so its heading resolves to "Greeting"; a clock
            // resolves to "Now". A shelf never gets here: with source "longest" it returns "Settle
            // in", and with a source missing from SHELF_TITLES it returns "Shelf".
            return defaultTitle.ifEmpty { name }
        }
    }

    /**
     * Shared (value, display) choices for every size-like SELECT. It must stay declared above ALL,
     * because object properties initialise in order and ALL reads it while being built.
     */
    private val SIZES = listOf("s" to "Small", "m" to "Medium", "l" to "Large")

    /** The heading options shared by most widgets. */
    private fun titleOpts(default: Boolean = true) = listOf(
        Option("showTitle", "Show heading", OptionType.TOGGLE, boolDefault = default),
        Option("title", "Heading text", OptionType.TEXT, placeholder = "Use the default"),
    )

    /**
     * The order here is the order the editor lists widgets in, and it also fixes the order of
     * GROUPS. The type strings are the keys that BY_TYPE, def and the checks in titleFor and
     * showsTitle match against.
     */
    val ALL: List<Def> = listOf(
        Def(
            "clock", "Clock", "The time, quietly, in the app's own type.", "Ambient", "Now",
            options = listOf(
                Option("size", "Size", OptionType.SELECT, choices = SIZES, stringDefault = "m"),
                Option("format", "Format", OptionType.SELECT,
                    choices = listOf("12" to "12-hour", "24" to "24-hour"), stringDefault = "12"),
                Option("seconds", "Show seconds", OptionType.TOGGLE),
                Option("date", "Show the date", OptionType.TOGGLE, boolDefault = true),
            ) + titleOpts(),
        ),
        Def(
            "greeting", "Greeting", "Good morning / afternoon / evening, with your name if you like.", "Ambient",
            showTitleByDefault = false,
            options = listOf(
                Option("name", "Your name", OptionType.TEXT, placeholder = "Leave blank for none"),
                Option("sub", "Line underneath", OptionType.TEXT, placeholder = "e.g. Read one thing well."),
                Option("size", "Size", OptionType.SELECT, choices = SIZES, stringDefault = "m"),
            ),
        ),
        Def(
            "intention", "Intention", "One line you write for yourself. Sits at the top and waits.", "Ambient", "Intention",
            options = listOf(
                Option("prompt", "Placeholder", OptionType.TEXT, placeholder = "What are you here for?"),
            ) + titleOpts(),
        ),
        Def(
            "divider", "Divider", "A rule, a little air, or a section label between blocks.", "Ambient",
            showTitleByDefault = false,
            options = listOf(
                Option("label", "Label", OptionType.TEXT, placeholder = "Optional"),
                Option("rule", "Draw a line", OptionType.TOGGLE, boolDefault = true),
                Option("space", "Space", OptionType.SELECT, choices = SIZES, stringDefault = "m"),
            ),
        ),
        Def(
            "continue", "Continue reading", "The carousel of what you had open last, with progress bars.", "Reading", "Recently read",
            options = listOf(
                Option("show", "Show", OptionType.SELECT, choices = listOf(
                    "books" to "Books",
                    "articles" to "Articles",
                    "docs" to "Documents and images",
                    "all" to "Everything",
                ), stringDefault = "books"),
                Option("count", "How many", OptionType.NUMBER, intDefault = 12, min = 3, max = 20),
                Option("size", "Cover size", OptionType.SELECT, choices = SIZES, stringDefault = "m"),
            ) + titleOpts(),
        ),
        Def(
            "shelf", "Shelf", "A carousel of any slice of your library — favourites, unread, longest, random.", "Reading", "Shelf",
            options = listOf(
                Option("source", "Show", OptionType.SELECT, choices = listOf(
                    "favorites" to "Favourites",
                    "inbox" to "Inbox (unarchived)",
                    "saved" to "Recently saved",
                    "archive" to "Archive",
                    "notes" to "Notes",
                    "longest" to "Longest reads",
                    "shortest" to "Quick reads",
                    "random" to "Surprise me",
                ), stringDefault = "favorites"),
                Option("layout", "Layout", OptionType.SELECT,
                    choices = listOf("shelf" to "Carousel", "list" to "List"), stringDefault = "shelf"),
                Option("count", "How many", OptionType.NUMBER, intDefault = 10, min = 3, max = 24),
                Option("size", "Cover size", OptionType.SELECT, choices = SIZES, stringDefault = "m"),
            ) + titleOpts(),
        ),
        Def(
            "pinned", "Pinned", "The handful of things you always want in reach — articles, books, notes.", "Reading", "Pinned",
            options = listOf(
                Option("layout", "Layout", OptionType.SELECT,
                    choices = listOf("shelf" to "Carousel", "list" to "List"), stringDefault = "list"),
                Option("size", "Cover size", OptionType.SELECT, choices = SIZES, stringDefault = "m"),
            ) + titleOpts(),
            actions = listOf(Action("pick", "Choose")),
        ),
        Def(
            "library", "Library", "The full list — search, Inbox / Archive / ★, and the view toggles.", "Reading",
            showTitleByDefault = false,
        ),
        Def(
            "quote", "Quote card", "One highlight, pulled at random from everything you've marked, with its source.", "Highlights & notes",
            "From your highlights",
            showTitleByDefault = false,
            options = listOf(
                Option("mode", "Change it", OptionType.SELECT, choices = listOf(
                    "load" to "Every time you open Pocket",
                    "daily" to "Once a day",
                ), stringDefault = "load"),
                Option("note", "Show your note on it", OptionType.TOGGLE, boolDefault = true),
            ) + titleOpts(false),
            actions = listOf(Action("shuffle", "Another")),
        ),
        Def(
            "highlights", "Recent highlights", "The last things you marked, newest first.", "Highlights & notes",
            "Lately highlighted",
            options = listOf(
                Option("count", "How many", OptionType.NUMBER, intDefault = 5, min = 1, max = 20),
            ) + titleOpts(),
        ),
        Def(
            "notes", "Notes", "Your notebooks, most recently touched first, and a button for a new one.", "Highlights & notes",
            "Notes",
            options = listOf(
                Option("count", "How many", OptionType.NUMBER, intDefault = 6, min = 1, max = 20),
                Option("layout", "Layout", OptionType.SELECT,
                    choices = listOf("list" to "List", "shelf" to "Carousel"), stringDefault = "list"),
            ) + titleOpts(),
            actions = listOf(Action("new", "New note")),
        ),
        Def(
            "lexicon", "Lexicon", "Words you looked up and kept.", "Highlights & notes", "Words you kept",
            options = listOf(
                Option("count", "How many", OptionType.NUMBER, intDefault = 8, min = 1, max = 24),
            ) + titleOpts(),
        ),
        Def(
            "quick", "Quick actions", "Big tap targets for saving a link, uploading a file, or starting a note.", "Library tools", "Quick actions",
            showTitleByDefault = false,
            options = listOf(
                Option("save", "Save a link", OptionType.TOGGLE, boolDefault = true),
                Option("upload", "Upload a file", OptionType.TOGGLE, boolDefault = true),
                Option("note", "New note", OptionType.TOGGLE, boolDefault = true),
                Option("collections", "Collections", OptionType.TOGGLE),
                Option("lexicon", "Lexicon", OptionType.TOGGLE),
                Option("settings", "Settings", OptionType.TOGGLE),
            ) + titleOpts(false),
        ),
        Def(
            "stats", "Numbers", "How much is waiting, archived, favourited, highlighted.", "Library tools", "Your library",
            options = listOf(
                Option("highlights", "Count highlights too", OptionType.TOGGLE, boolDefault = true),
            ) + titleOpts(),
        ),
        Def(
            "collections", "Collections", "Your collections as chips, with how much is in each.", "Library tools", "Collections",
            options = titleOpts(),
        ),
    )

    /**
     * associateBy keeps the last Def for a repeated type, so each type must stay unique for def to
     * find the intended entry.
     */
    val BY_TYPE: Map<String, Def> = ALL.associateBy { it.type }

    /**
     * Returns null for a type not in ALL, which callers such as showsTitle have to handle.
     */
    fun def(type: String): Def? = BY_TYPE[type]

    /**
     * distinct keeps first appearances in order, giving "Ambient", "Reading", "Highlights &
     * notes", "Library tools" for the entries above; a new group shows up wherever its first
     * widget sits in ALL.
     */
    val GROUPS: List<String> = ALL.map { it.group }.distinct()

    /**
     * Headings for shelf sources, keyed by the same values as the shelf's "source" choices. It is
     * declared below ALL, which is fine because it is only read inside titleFor, after
     * initialisation has finished.
     */
    private val SHELF_TITLES = mapOf(
        "favorites" to "Favourites",
        "inbox" to "In your inbox",
        "saved" to "Recently saved",
        "archive" to "Archive",
        "notes" to "Notes",
        "longest" to "Settle in",
        "shortest" to "A quick one",
        "random" to "Surprise me",
    )

    /** Whether this widget draws its heading; dividers, the library and greetings never do. */
    fun showsTitle(w: HomeWidget): Boolean {
        // A widget whose type is not in the catalogue draws no heading.
        val d = def(w.type) ?: return false
        // These three types are excluded whatever the widget stores, so a saved "showTitle" of
        // true still has no effect for them.
        if (d.type == "divider" || d.type == "library" || d.type == "greeting") return false
        // The stored toggle wins when the widget has one, and the definition's default applies
        // otherwise. For example, a clock with no stored value draws its heading, and a quote card
        // with no stored value does not.
        return w.bool("showTitle", d.showTitleByDefault)
    }
}
