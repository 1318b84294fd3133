package app.welmevo.pocket

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.welmevo.pocket.data.api.ApiClient
import googlesignin.GoogleSignIn
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The run command's host (tools/run-app.sh), not a test: Robolectric starts the launcher activity
 * named by the manifest, pointed at the server in -Dpocket.server, lets it settle, and leaves a
 * picture of the screen in target/screen.png and its text in target/screen.txt.
 * -Dpocket.google=<email> sets the account on the Google sign-in stand-in and signs in with it: the
 * picture is then of the screen the login hands over to (the library).
 */
// A common phone's screen, tall enough to show the library's list under its home widgets.
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("pocket.server")?.let {
            app.getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE).edit()
                .putString(ApiClient.KEY_SERVER_URL, it).putString(ApiClient.KEY_NOTES_URL, it).commit()
        }
        System.getProperty("pocket.google")?.takeIf { it.isNotBlank() }?.let {
            GoogleSignIn.account = GoogleSignIn.Account(it)
        }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<android.app.Activity>
        var activity = Robolectric.buildActivity(type, launch).setup().get()
        settle()
        if (GoogleSignIn.account != null) {
            // Signs in as a user would: a tap on "Sign in with Google", then the screen it hands over to.
            activity.findViewById<View>(R.id.login_google_button).performClick()
            repeat(200) { if (!activity.isFinishing) settle(1) }
            val next = shadowOf(activity).nextStartedActivity
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<android.app.Activity>, next)
                .setup().get()
            settle()
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File("target/screen.txt").writeText(buildString { texts(root, this) })
        println("screen of ${activity.javaClass.simpleName}: target/screen.png, target/screen.txt")
    }

    /** Lets the screen's calls to the server land. */
    private fun settle(times: Int = 40) = repeat(times) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }

    private fun texts(v: View, out: StringBuilder) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) out.append(v.text).append('\n')
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
    }
}
