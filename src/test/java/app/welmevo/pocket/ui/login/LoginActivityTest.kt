/*
 * Checks where LoginActivity sends the user and both ways of signing in: a six-digit pairing code
 * issued by the test server, and Google sign-in through GoogleSignIn.account. Success is judged by
 * opensLibrary, which peeks at the next started activity without consuming it, together with the
 * app's auth state. The pair helper types a code into the pairing dialog and confirms it, with
 * checks made either at once or after waitFor.
 */
package app.welmevo.pocket.ui.login

import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import app.welmevo.pocket.ServerRule
import app.welmevo.pocket.ui.library.LibraryActivity
import app.welmevo.pocket.waitFor
import googlesignin.GoogleSignIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @get:Rule val rule = ServerRule()

    /**
     * GoogleSignIn.account is static, so it is reset after each test to keep an account from
     * leaking into the next.
     */
    @After fun noAccount() {
        GoogleSignIn.account = null
    }

    private fun opensLibrary(activity: LoginActivity): Boolean =
        shadowOf(activity).peekNextStartedActivity()?.component?.className == LibraryActivity::class.java.name

    @Test fun freshInstallShowsLoginAndSignedInGoesToLibrary() {
        // Without a session the activity stays open and starts nothing.
        val fresh = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertFalse(fresh.isFinishing)
        assertFalse(opensLibrary(fresh))

        // With a session the same activity forwards to the library and finishes.
        rule.signIn()
        val signedIn = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(opensLibrary(signedIn))
        assertTrue(signedIn.isFinishing)
    }

    private fun pair(activity: LoginActivity, code: String) {
        activity.findViewById<android.view.View>(app.welmevo.pocket.R.id.login_pair_button).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The field is taken by android.R.id.edit when present, otherwise as the first EditText in
        // the dialog's tree.
        dialog.findViewById<EditText>(android.R.id.edit)?.setText(code)
            ?: findEdit(dialog.window!!.decorView)!!.setText(code)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs main-thread work queued by the click before the caller checks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun findEdit(v: android.view.View): EditText? = when (v) {
        is EditText -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findEdit(v.getChildAt(it)) }
        else -> null
    }

    @Test fun pairingWithServerCodeSignsInAndOpensLibrary() {
        // The server binds the code to "reader", which becomes the signed-in username.
        val code = rule.server.newPairingCode("reader")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        pair(activity, code)
        waitFor { activity.isFinishing }
        assertTrue(opensLibrary(activity))
        assertEquals("reader", rule.app.auth.username)
        assertTrue(rule.app.auth.isSignedIn)
    }

    @Test fun pairingRefusesShortAndUnknownCodes() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        pair(activity, "12345")
        // A five-digit code is refused locally with a toast, before any request.
        assertEquals("Code must be 6 digits", ShadowToast.getTextOfLatestToast())

        val issued = rule.server.newPairingCode("reader")
        // One past the issued code, wrapped below 1,000,000 and zero-padded: 999999 becomes
        // 000000. It is always six digits and never the issued code.
        val wrong = ((issued.toInt() + 1) % 1_000_000).toString().padStart(6, '0')
        pair(activity, wrong)
        val error = activity.findViewById<android.widget.TextView>(app.welmevo.pocket.R.id.login_error)
        waitFor { error.text.isNotEmpty() }
        // The server's refusal shows in the error label, and no session is created.
        assertTrue(error.text.toString(), error.text.contains("Invalid or expired code"))
        assertFalse(rule.app.auth.isSignedIn)
    }

    @Test fun googleSignInExchangesTokenOrReportsCancel() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val button = activity.findViewById<android.view.View>(app.welmevo.pocket.R.id.login_google_button)
        val error = activity.findViewById<android.widget.TextView>(app.welmevo.pocket.R.id.login_error)

        // With no account set, sign-in reports a cancel and leaves no token.
        button.performClick()
        waitFor { error.text.isNotEmpty() }
        assertTrue(error.text.startsWith("Sign-in cancelled"))
        assertNull(rule.app.auth.token)

        GoogleSignIn.account = GoogleSignIn.Account("ann.lee@example.com")
        button.performClick()
        waitFor { activity.isFinishing }
        assertTrue(opensLibrary(activity))
        // The username is the part of the account's email before the @.
        assertEquals("ann.lee", rule.app.auth.username)
    }
}
