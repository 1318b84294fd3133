package app.welmevo.pocket.ui.library

import android.content.Intent
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.welmevo.pocket.ui.notes.NotesActivity
import kotlinx.coroutines.launch

/**
 * A new note: creates a notebook on the server and opens it in the notes screen. The library's
 * notes button calls it, and so do the home screen's "note" tile and the notes widget's "new".
 */
fun LibraryActivity.newNote() {
    lifecycleScope.launch {
        createNotebookResult()
            .onSuccess { openNotebook(it.notebook.id) }
            .onFailure { Toast.makeText(this@newNote, "Couldn't create a note: ${it.message}", Toast.LENGTH_SHORT).show() }
    }
}

/** Opens notebook [id] (a library article of kind "note") in the notes screen. */
fun LibraryActivity.openNotebook(id: String) {
    startActivity(Intent(this, NotesActivity::class.java).putExtra(NotesActivity.EXTRA_NOTEBOOK_ID, id))
}
