// Stand-in for the app's backend: a small working replacement used by the run command and the tests.
package pocketserver

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.util.Base64

/**
 * The sign-in route group, all open (no session needed): redeeming a pairing code, and
 * Google sign-in against the app's sign-in stand-in, whose ID tokens are
 * `"stub." + base64url(JSON {"aud","sub","email","name"})` rather than signed JWTs.
 */
internal fun Router.authRoutes(server: PocketServer) {
    val store = server.store

    post("/api/pocket/pair/redeem", auth = false) { req ->
        val code = runCatching { req.jsonBody().string("code") }.getOrNull()
        val username = code?.let(store::redeemPairingCode) ?: throw HttpError(400, "Invalid or expired code")
        Response.json {
            put("token", store.newSession(username))
            put("username", username)
        }
    }

    get("/auth/google/client-id", auth = false) {
        Response.json { put("clientId", server.googleClientId) }
    }

    post("/auth/google", auth = false) { req ->
        val idToken = runCatching { req.jsonBody().string("idToken") }.getOrNull()
        val claims = idToken?.let { StubIdToken.verify(it, server.googleClientId) }
            ?: throw HttpError(401, "Invalid Google token")
        Response.json {
            put("success", true)
            put("token", store.newSession(claims.username))
            putJsonObject("user") {
                put("id", claims.sub)
                put("username", claims.username)
                put("isAdmin", false)
            }
        }
    }
}

/** Reads the app's stub ID tokens. */
object StubIdToken {
    private const val PREFIX = "stub."

    class Claims(val sub: String, val email: String, val name: String?) {
        val username: String get() = email.substringBefore('@')
    }

    /** The claims if [token] is well formed and addressed to [clientId], else null. */
    fun verify(token: String, clientId: String): Claims? {
        if (!token.startsWith(PREFIX)) return null
        val json = runCatching {
            // Java's URL decoder accepts the missing padding the app leaves off.
            val bytes = Base64.getUrlDecoder().decode(token.removePrefix(PREFIX))
            Json.parseToJsonElement(String(bytes, Charsets.UTF_8)) as? JsonObject
        }.getOrNull() ?: return null
        if (json.string("aud") != clientId) return null
        val sub = json.string("sub")?.takeIf { it.isNotBlank() } ?: return null
        val email = json.string("email")?.takeIf { it.substringBefore('@').isNotBlank() && '@' in it } ?: return null
        return Claims(sub, email, json.string("name"))
    }

    /** Makes a token the way the app's sign-in stand-in does; handy for tests. */
    fun make(clientId: String, sub: String, email: String, name: String = email.substringBefore('@')): String {
        val json = buildJsonObject {
            put("aud", clientId)
            put("sub", sub)
            put("email", email)
            put("name", name)
        }
        return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().toByteArray(Charsets.UTF_8))
    }
}
