package app.welmevo.pocket.data.api

import android.content.Context
import app.welmevo.pocket.BuildConfig
import app.welmevo.pocket.auth.AuthStore
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * The server's API: one OkHttp client shared by Retrofit and the raw calls. The base address is
 * [BuildConfig.SERVER_URL] unless the app's settings hold another under [KEY_SERVER_URL].
 */
class ApiClient(context: Context, auth: AuthStore) {

    /** Always ends in "/": callers append paths such as "api/pocket/pair/redeem" to it. */
    val baseUrl: String = serverUrl(context).trimEnd('/') + "/"

    private val host = baseUrl.toHttpUrl().host

    /**
     * Sends the session token to our server only: the same client also fetches article pages
     * from other hosts. Reads are long because the server scrapes pages inside save, upload,
     * rescrape, export and speech calls.
     */
    val okhttp: OkHttpClient = OkHttpClient.Builder()
        .readTimeout(120, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val req = chain.request()
            val token = auth.token
            if (token.isNullOrEmpty() || req.url.host != host) chain.proceed(req)
            else chain.proceed(req.newBuilder().header("Authorization", "Bearer $token").build())
        }
        .build()

    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
        encodeDefaults = true
    }

    private val retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okhttp)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()

    val pocket: PocketApi = retrofit.create(PocketApi::class.java)
    val authApi: AuthApi = retrofit.create(AuthApi::class.java)

    companion object {
        /** The app's settings file. */
        const val PREFS = "settings"

        /** The server address setting, e.g. "http://127.0.0.1:8765/". */
        const val KEY_SERVER_URL = "server_url"

        /** The notes web page's address (the notes screen's), e.g. "http://127.0.0.1:8765/". */
        const val KEY_NOTES_URL = "notes_url"

        fun serverUrl(context: Context): String =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SERVER_URL, null)
                ?.takeIf { it.isNotBlank() } ?: BuildConfig.SERVER_URL
    }
}
