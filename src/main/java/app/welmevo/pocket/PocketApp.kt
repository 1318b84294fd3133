package app.welmevo.pocket

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import app.welmevo.pocket.auth.AuthRepository
import app.welmevo.pocket.auth.AuthStore
import app.welmevo.pocket.data.api.ApiClient
import app.welmevo.pocket.data.offline.DictStore
import app.welmevo.pocket.data.offline.OfflineStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The process: the session, the API client, the offline store and the dictionaries, shared by
 * every screen through [get]. At start, and whenever the network returns, it replays the writes
 * queued while offline.
 */
class PocketApp : Application() {

    lateinit var auth: AuthStore
        private set

    /** Rebuilt when the server address setting changes. */
    @Volatile
    lateinit var api: ApiClient
        private set

    lateinit var authRepo: AuthRepository
        private set

    lateinit var offline: OfflineStore
        private set

    lateinit var dicts: DictStore
        private set

    /** Work that outlives a screen. Defaults to IO: callers read files inside it. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Held in a field: SharedPreferences keeps its listeners only weakly.
    private val serverSetting = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == ApiClient.KEY_SERVER_URL) api = ApiClient(this, auth)
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        auth = AuthStore(this)
        api = ApiClient(this, auth)
        authRepo = AuthRepository({ api }, auth)
        offline = OfflineStore(this)
        dicts = DictStore(this)
        getSharedPreferences(ApiClient.PREFS, Context.MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(serverSetting)
        appScope.launch {
            offline.evictStale()
            flushOutbox()
        }
        getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    appScope.launch { flushOutbox() }
                }
            })
    }

    /** Replays the offline outbox against the current server. */
    private fun flushOutbox() {
        val client = api
        offline.flushOutbox(client.okhttp, client.baseUrl)
    }

    companion object {
        @Volatile
        private var instance: PocketApp? = null

        /** The running app; throws when the app has not started (plain JVM code). */
        fun get(): PocketApp = instance ?: error("PocketApp has not started")
    }
}
