package app.welmevo.pocket.ink

/** What a touch on the writing surface does: write, highlight or rub out. */
enum class InkTool { PEN, HIGHLIGHTER, ERASER }
