package app.welmevo.pocket.ui.ink

import android.content.Context
import android.util.Log
import java.io.File

/**
 * Keeps the last crash or freeze of the ink page in a file, so that the next open of a page can
 * show it. Writes are synchronous: the process may die right after.
 */
object InkCrashLog {
    private const val FILE = "ink-crash.txt"

    // The handler is installed once; it writes through the latest application context.
    @Volatile private var appContext: Context? = null

    /** Records uncaught exceptions, then hands them on to the handler that was there before. */
    @Synchronized
    fun install(context: Context) {
        val first = appContext == null
        appContext = context.applicationContext
        if (!first) return
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, t ->
            appContext?.let { record(it, t) }
            previous?.uncaughtException(thread, t)
        }
    }

    /** The stored report, removed so it is shown once; null when there is none. */
    @Synchronized
    fun take(context: Context): String? {
        val f = file(context)
        if (!f.exists()) return null
        return f.readText().also { f.delete() }
    }

    fun record(context: Context, t: Throwable) = write(context, Log.getStackTraceString(t))

    @Synchronized
    fun write(context: Context, text: String) = file(context).writeText(text)

    private fun file(context: Context) = File(context.applicationContext.filesDir, FILE)
}
