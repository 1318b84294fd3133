/*
 * Stand-in for Google sign-in (Credential Manager with a Google ID option), a sign-in service that
 * is not rebuilt here. It hands out an ID token for the account that the run command or a test
 * sets, and none when no account is set (what a cancelled sign-in gives). The token names the
 * client id it was asked for, which is what the server replacement checks.
 */
package googlesignin

import android.app.Activity
import android.util.Base64
import org.json.JSONObject

object GoogleSignIn {
    /** A Google account on the device. */
    data class Account(val email: String, val name: String = email.substringBefore('@'))

    /** The account the sign-in sheet would offer; null means the user backs out of it. */
    @Volatile
    var account: Account? = null

    /** An ID token for [clientId], or null when no account is chosen. */
    @Suppress("UNUSED_PARAMETER")
    suspend fun requestIdToken(activity: Activity, clientId: String): String? {
        val chosen = account ?: return null
        val claims = JSONObject()
            .put("aud", clientId)
            .put("sub", "google-" + chosen.email.hashCode().toUInt())
            .put("email", chosen.email)
            .put("name", chosen.name)
        val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        return "stub." + Base64.encodeToString(claims.toString().toByteArray(), flags)
    }
}
