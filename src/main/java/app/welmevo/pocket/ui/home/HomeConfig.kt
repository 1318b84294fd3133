/*
 * Keeps the home screen's widget layout on the device and in sync with the settings API.
 * Construction loads the layout from SharedPreferences, falling back to the default widgets. save
 * stamps and stores each edit, then schedules a delayed push. pull fetches the server copy and
 * adopts it only if its timestamp is later. All three paths share the one layout field and the
 * stored key, and all convert through encode and decode.
 */
package app.welmevo.pocket.ui.home

import android.content.Context
import android.content.SharedPreferences
import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.PatchSettingsRequest
import java.io.IOException
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Client owner of the home layout: instant SharedPreferences paint, a pull
 * from the settings API, and a debounced push via PATCH settings
 * (offline-queued on [java.io.IOException]).
 *
 * `updatedAt` is the counter — every local edit stamps it; pull overwrites only
 * when the server copy is strictly newer.
 */
class HomeConfig(context: Context) {

    private val prefs = context.getSharedPreferences("home", Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failed push from cancelling the scope, so later saves can still
     * launch pushes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private var pushJob: Job? = null

    /**
     * A missing or unreadable store gives a null updatedAt, which parses to 0, so any remote copy
     * with a parseable stamp wins the next pull.
     */
    var layout: HomeLayout = load()
        private set

    /** Stamp + persist, then debounce a push. */
    fun save(next: List<HomeWidget>) {
        layout = HomeLayout(next, nowIso())
        prefs.edit().putString(KEY, encode(layout).toString()).apply()
        // Cancelling the pending job restarts the wait. Several saves within 1200 ms produce one
        // push, and push reads the layout field when it runs, so it sends the latest edit.
        pushJob?.cancel()
        pushJob = scope.launch {
            // A cancelled delay throws CancellationException, which this catch absorbs silently.
            try { delay(PUSH_DEBOUNCE_MS); push() } catch (_: Exception) {}
        }
    }

    /** Pull the server copy. Returns true iff it replaced local. */
    suspend fun pull(): Boolean {
        val api = runCatching { PocketApp.get().api.pocket }.getOrNull() ?: return false
        val s = runCatching { api.getSettings().data }.getOrNull() ?: return false
        val remote = (s["home"] as? JsonObject) ?: return false
        val theirs = (remote["updatedAt"] as? JsonPrimitive)?.content
        // Stamps are compared as milliseconds. If local is 10:00:00.000Z and remote is
        // 10:00:00.500Z, the remote copy replaces local. Equal stamps, or a remote stamp that
        // fails to parse, keep local.
        if (!isNewer(theirs, layout.updatedAt)) return false
        // A remote layout with no usable widgets decodes to null, so local is kept even though the
        // remote stamp was later.
        val parsed = decode(remote) ?: return false
        layout = parsed
        prefs.edit().putString(KEY, encode(parsed).toString()).apply()
        return true
    }

    private suspend fun push() {
        val api = runCatching { PocketApp.get().api.pocket }.getOrNull() ?: return
        val body = encode(layout)
        // meta carries the same stamp as epoch milliseconds. If Instant cannot parse updatedAt,
        // the current time is sent instead.
        val epochMs = runCatching { Instant.parse(layout.updatedAt).toEpochMilli() }
            .getOrElse { System.currentTimeMillis() }
        val req = PatchSettingsRequest(
            data = buildJsonObject { put("home", body) },
            meta = buildJsonObject { put("home", JsonPrimitive(epochMs)) },
        )
        try {
            api.patchSettings(req)
        } catch (_: IOException) {
            // Only an IOException queues the request. runCatching keeps a failure inside the
            // offline queue from escaping push.
            runCatching {
                PocketApp.get().offline.enqueue(
                    key = "settings:home", method = "PATCH", path = "api/pocket/settings",
                    body = json.encodeToString(PatchSettingsRequest.serializer(), req),
                )
            }
        } catch (_: Exception) {
            // swallow — next save retries
        }
    }

    private fun load(): HomeLayout {
        val raw = prefs.getString(KEY, null) ?: return HomeLayout(defaultWidgets(), null)
        // Stored text that is not a JSON object falls through to the default widgets.
        val obj = runCatching { json.parseToJsonElement(raw).jsonObject }.getOrNull()
        val parsed = obj?.let { decode(it) }
        return parsed ?: HomeLayout(defaultWidgets(), null)
    }

    private fun decode(obj: JsonObject): HomeLayout? {
        val arr = obj["widgets"] as? JsonArray ?: return null
        val seen = LinkedHashSet<String>()
        val widgets = arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val type = (o["type"] as? JsonPrimitive)?.content ?: return@mapNotNull null
            // A missing or blank uid becomes type plus the count of widgets kept so far, so the
            // third kept widget of type quote gets quote-2.
            val uid = ((o["uid"] as? JsonPrimitive)?.content)?.takeIf { it.isNotBlank() }
                ?: "$type-${seen.size}"
            // Duplicate uids get underscores appended until unique, so a second clock-1 becomes
            // clock-1_.
            var u = uid; while (!seen.add(u)) u += "_"
            // A missing or non-boolean on value means the widget is shown.
            val on = (o["on"] as? JsonPrimitive)?.booleanOrNull ?: true
            val opts = o["opts"] as? JsonObject ?: JsonObject(emptyMap())
            HomeWidget(u, type, on, opts)
        }
        // Returning null instead of an empty layout makes load fall back to the defaults and makes
        // pull keep the local copy.
        if (widgets.isEmpty()) return null
        return HomeLayout(widgets, (obj["updatedAt"] as? JsonPrimitive)?.content)
    }

    private fun encode(l: HomeLayout): JsonObject = buildJsonObject {
        put("v", JsonPrimitive(1))
        // A null stamp is filled with the current time only in the encoded copy. The layout field
        // itself stays unchanged.
        put("updatedAt", JsonPrimitive(l.updatedAt ?: nowIso()))
        put("widgets", buildJsonArray {
            l.widgets.forEach { w ->
                add(buildJsonObject {
                    put("uid", JsonPrimitive(w.uid))
                    put("type", JsonPrimitive(w.type))
                    put("on", JsonPrimitive(w.on))
                    put("opts", w.opts)
                })
            }
        })
    }

    companion object {
        private const val PUSH_DEBOUNCE_MS = 1200L
        private const val KEY = "layout"

        /** Default widgets: a clock on, then continue, quote and library. */
        fun defaultWidgets(): List<HomeWidget> = listOf(
            HomeWidget("clock-1", "clock", true, buildJsonObject {
                put("showTitle", JsonPrimitive(false)); put("size", JsonPrimitive("m"))
                put("date", JsonPrimitive(true)); put("seconds", JsonPrimitive(false))
            }),
            HomeWidget("continue-1", "continue"),
            HomeWidget("quote-1", "quote"),
            HomeWidget("library-1", "library"),
        )

        /**
         * Keeps the first six characters of a random UUID after the type and a dash.
         */
        fun newUid(type: String): String = "$type-${UUID.randomUUID().toString().take(6)}"

        /**
         * Builds a new formatter on each call, so calls from the IO scope and other threads never
         * share one instance.
         */
        fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

        private fun parseIso(value: String?): Long {
            if (value.isNullOrBlank()) return 0L
            return runCatching {
                // The X pattern accepts the literal Z that nowIso writes. Blank or unparseable
                // input gives 0.
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.US)
                    .apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(value)?.time ?: 0L
            }.getOrDefault(0L)
        }

        /** theirs strictly newer than mine. */
        private fun isNewer(theirs: String?, mine: String?): Boolean =
            parseIso(theirs) > parseIso(mine)
    }
}
