/*
 * Runs the login screen, which sends an already signed-in user straight to LibraryActivity and
 * otherwise offers two sign-in buttons. Google sign-in goes through the app's authRepo. Pairing
 * POSTs a typed code to the API, pulls the token and username out of the reply and stores them on
 * the shared auth object. Either success starts LibraryActivity and finishes this activity, so
 * Back does not return here. Failures stay on this screen and show a toast plus text in
 * loginError.
 */
package app.welmevo.pocket.ui.login

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.R
import app.welmevo.pocket.auth.SignInResult
import app.welmevo.pocket.databinding.ActivityLoginBinding
import app.welmevo.pocket.ui.library.LibraryActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Two paths:
 *
 * 1. Google sign-in via Credential Manager.
 *
 * 2. Pair via 6-digit code — fallback. User creates a code in the PWA and types it
 *    here; the backend's redeem response carries the token and username.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // This check runs before any listener is wired, and the early return skips that setup
        // entirely, since the activity is finishing.
        if (PocketApp.get().auth.isSignedIn) {
            startActivity(Intent(this, LibraryActivity::class.java))
            finish()
            return
        }

        binding.loginGoogleButton.setOnClickListener {
            binding.loginError.text = ""
            // Disabling the button keeps repeated taps from starting overlapping sign-ins. It is
            // re-enabled before the result is examined, so every outcome, including Cancelled,
            // leaves it usable again.
            binding.loginGoogleButton.isEnabled = false
            lifecycleScope.launch {
                val result = PocketApp.get().authRepo.signInWithGoogle(this@LoginActivity)
                binding.loginGoogleButton.isEnabled = true
                when (result) {
                    is SignInResult.Success -> {
                        startActivity(Intent(this@LoginActivity, LibraryActivity::class.java))
                        finish()
                    }
                    is SignInResult.Cancelled -> {
                        Toast.makeText(this@LoginActivity,
                            "Sign-in was cancelled. If you didn't tap Cancel, see the bottom of this screen for the pairing-code fallback.",
                            Toast.LENGTH_LONG).show()
                        // The toast disappears after a while, but this text stays on screen until
                        // the next attempt clears it.
                        binding.loginError.text = "Sign-in cancelled / Credential Manager returned no token"
                    }
                    is SignInResult.Error -> {
                        binding.loginError.text = getString(R.string.login_error, result.message)
                        Toast.makeText(this@LoginActivity,
                            "Sign-in failed: ${result.message}", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

        binding.loginPairButton.setOnClickListener { showPairingDialog() }
    }

    private fun showPairingDialog() {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = "6-digit code"
            setPadding(48, 32, 48, 32)
            textSize = 22f
        }
        AlertDialog.Builder(this)
            .setTitle("Pair with PWA")
            .setMessage("Open webapp.example on a browser where you're already signed in, " +
                    "tap Settings → Pair mobile app, and enter the 6-digit code here.")
            .setView(input)
            .setPositiveButton("Pair") { _, _ ->
                val code = input.text.toString().trim()
                // Only the trimmed length is checked here. For example, "12345" shows the toast
                // and the dialog closes without any network call.
                if (code.length == 6) redeemPairingCode(code)
                else Toast.makeText(this, "Code must be 6 digits", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun redeemPairingCode(code: String) {
        binding.loginError.text = ""
        lifecycleScope.launch {
            // execute() blocks, so the call runs on the IO dispatcher. runCatching turns any
            // thrown exception, including the error() for non-2xx replies, into a Result that is
            // handled back on the main thread.
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val app = PocketApp.get()
                    val req = Request.Builder()
                        .url(app.api.baseUrl + "api/pocket/pair/redeem")
                        .post("""{"code":"$code"}""".toRequestBody("application/json".toMediaType()))
                        .build()
                    app.api.okhttp.newCall(req).execute().use { resp ->
                        val body = resp.body?.string() ?: ""
                        // The message carries both the status and the body, for example "HTTP 404
                        // — not found", and it appears in loginError.
                        if (!resp.isSuccessful) error("HTTP ${resp.code} — $body")
                        body
                    }
                }
            }
            result.onSuccess { body ->
                val tokenMatch = Regex("\"token\"\\s*:\\s*\"([^\"]+)\"").find(body)
                val usernameMatch = Regex("\"username\"\\s*:\\s*\"([^\"]+)\"").find(body)
                val token = tokenMatch?.groupValues?.get(1)
                val username = usernameMatch?.groupValues?.get(1)
                // Only the token is required. A reply without a username still signs in and stores
                // a null username.
                if (token.isNullOrEmpty()) {
                    Toast.makeText(this@LoginActivity, "Pair: no token in response", Toast.LENGTH_LONG).show()
                    return@onSuccess
                }
                // Both values are stored before LibraryActivity starts, so that screen finds the
                // user already signed in.
                PocketApp.get().auth.token = token
                PocketApp.get().auth.username = username
                startActivity(Intent(this@LoginActivity, LibraryActivity::class.java))
                finish()
            }.onFailure { e ->
                binding.loginError.text = "Pair failed: ${e.message}"
                Toast.makeText(this@LoginActivity, "Pair failed: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
