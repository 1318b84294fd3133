package app.welmevo.pocket.auth

/** The outcome of a sign-in attempt, as LoginActivity shows it. */
sealed class SignInResult {
    object Success : SignInResult()

    /** The user backed out, or the account picker gave no token. */
    object Cancelled : SignInResult()

    data class Error(val message: String) : SignInResult()
}
