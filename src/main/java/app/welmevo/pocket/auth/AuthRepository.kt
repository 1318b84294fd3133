package app.welmevo.pocket.auth

import android.app.Activity
import app.welmevo.pocket.data.api.ApiClient
import app.welmevo.pocket.data.api.GoogleLoginRequest
import googlesignin.GoogleSignIn
import kotlinx.coroutines.CancellationException

/**
 * Google sign-in: the server names its OAuth client id, the account picker returns an ID token
 * for it, and the server exchanges that token for a session, which is stored in [auth].
 */
class AuthRepository(private val api: () -> ApiClient, private val auth: AuthStore) {

    suspend fun signInWithGoogle(activity: Activity): SignInResult = try {
        val clientId = api().authApi.googleClientId().clientId
        val idToken = GoogleSignIn.requestIdToken(activity, clientId)
        if (idToken == null) {
            SignInResult.Cancelled
        } else {
            val resp = api().authApi.googleLogin(GoogleLoginRequest(idToken))
            auth.token = resp.token
            auth.username = resp.user.username
            SignInResult.Success
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        SignInResult.Error(e.message ?: e.javaClass.simpleName)
    }
}
