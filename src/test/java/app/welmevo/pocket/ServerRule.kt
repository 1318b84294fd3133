package app.welmevo.pocket

import android.content.Context
import android.os.Looper
import app.welmevo.pocket.data.api.ApiClient
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pocketserver.PocketServer

/**
 * Starts the server replacement on a free port of 127.0.0.1 and points the app's server and notes
 * settings at it, as the run command does; stops it after the test.
 */
class ServerRule : ExternalResource() {
    lateinit var server: PocketServer

    val app: PocketApp get() = RuntimeEnvironment.getApplication() as PocketApp

    override fun before() {
        server = PocketServer().start()
        app.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ApiClient.KEY_SERVER_URL, server.baseUrl)
            .putString(ApiClient.KEY_NOTES_URL, server.baseUrl).commit()
    }

    override fun after() {
        server.stop()
    }

    /** Starts the app signed in as [username]. */
    fun signIn(username: String = "reader") {
        app.auth.token = server.tokenFor(username)
        app.auth.username = username
    }
}

/** Runs the main looper until [done] holds: the app's calls finish on IO threads. */
fun waitFor(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(10)
    }
}
