package app.welmevo.pocket.ui.reader

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.welmevo.pocket.PocketApp
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The translation tunnel to the server: [call] sends one OkHttp request into
 * `/api/articles/:id/translations/...` and returns (status, body), and
 * [online] reports connectivity.
 *
 * Synchronous + blocking: the caller runs it on a background thread (the bridge
 * does, on its IO scope).
 */
object TranslationsApi {
    private val JSON = "application/json".toMediaType()

    /** True when the active network has internet capability (also true when no ConnectivityManager is available). */
    fun online(context: Context): Boolean {
        // With no ConnectivityManager the device is assumed online, so the page still tries the
        // network.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return true
        // No active network, or no capabilities for it, counts as offline.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Relay one translation request to the server. [segments] are the paths after
     * `/api/articles/:id/translations`. A non-null [body] is sent as JSON; with a
     * null [body], POST and PATCH send `{}` and other methods send no body.
     * Returns (status, body); status 0 on a transport failure.
     */
    fun call(articleId: String, method: String, segments: List<String>, body: String?): Pair<Int, String> {
        val api = PocketApp.get().api
        // addPathSegment percent-encodes each segment, so a segment with a space becomes "%20" and
        // can never add a path level.
        val url = api.baseUrl.toHttpUrl().newBuilder()
            .addPathSegment("api").addPathSegment("articles").addPathSegment(articleId)
            .addPathSegment("translations")
            .apply { for (s in segments) addPathSegment(s) }
            .build()
        val reqBody = when {
            body != null -> body.toRequestBody(JSON)
            // OkHttp rejects POST or PATCH without a request body, so an empty JSON object is sent
            // instead.
            method == "POST" || method == "PATCH" -> "{}".toRequestBody(JSON)
            else -> null
        }
        // HTTP error codes are returned as-is. Only a thrown exception maps to (0, ""). use()
        // closes the response once the body is read.
        return try {
            val req = Request.Builder().url(url).header("Accept", "application/json")
                .method(method, reqBody).build()
            api.okhttp.newCall(req).execute().use { resp -> Pair(resp.code, resp.body?.string().orEmpty()) }
        } catch (_: Exception) { Pair(0, "") }
    }
}
