package app.welmevo.pocket.ui.library

import android.view.View
import android.view.inputmethod.EditorInfo
import app.welmevo.pocket.ui.browser.AppBrowser

/**
 * The URL bar that the add button shows: Open, or the keyboard's Go, takes the link to the
 * in-app browser, which saves the page once it has loaded.
 */
internal fun LibraryActivity.wireUrlBar() {
    binding.libraryAddToggle.setOnClickListener {
        val show = binding.libraryUrlBar.visibility != View.VISIBLE
        binding.libraryUrlBar.visibility = if (show) View.VISIBLE else View.GONE
        if (show) binding.libraryUrlInput.requestFocus()
    }
    binding.libraryOpenButton.setOnClickListener { openTypedUrl() }
    binding.libraryUrlInput.setOnEditorActionListener { _, actionId, _ ->
        (actionId == EditorInfo.IME_ACTION_GO).also { if (it) openTypedUrl() }
    }
}

private fun LibraryActivity.openTypedUrl() {
    val input = binding.libraryUrlInput.text.toString().trim()
    if (input.isEmpty()) return
    AppBrowser.openForSave(this, if (input.startsWith("http")) input else "https://$input")
    binding.libraryUrlInput.setText("")
    binding.libraryUrlBar.visibility = View.GONE
}
