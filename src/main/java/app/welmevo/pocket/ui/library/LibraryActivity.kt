package app.welmevo.pocket.ui.library

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.welmevo.pocket.databinding.ActivityLibraryBinding

/** Best-effort memo of the cover lookups already attempted. Synchronized set. */
private val coverAttempted: MutableSet<String> =
    java.util.Collections.synchronizedSet(mutableSetOf())

/** The main screen: the library of saved articles under its top bar. */
class LibraryActivity : AppCompatActivity() {

    lateinit var binding: ActivityLibraryBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLibraryBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }
}
