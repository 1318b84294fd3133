package app.welmevo.pocket.auth

import android.content.Context

/**
 * The session: the server's token and the signed-in username, kept in SharedPreferences so a
 * signed-in install skips the login screen.
 */
class AuthStore(context: Context) {

    private val prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) { prefs.edit().putString(KEY_TOKEN, value).apply() }

    /** May stay null: a pairing reply without a username still signs in. */
    var username: String?
        get() = prefs.getString(KEY_USERNAME, null)
        set(value) { prefs.edit().putString(KEY_USERNAME, value).apply() }

    val isSignedIn: Boolean get() = !token.isNullOrEmpty()

    fun token(): String? = token

    /** Sign out. The offline outbox is left alone, to replay after the next sign-in. */
    fun clear() {
        prefs.edit().clear().apply()
    }

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_USERNAME = "username"
    }
}
