// Stand-in for the app's backend: a small working replacement used by the run command and the tests.
package pocketserver

import com.sun.net.httpserver.Headers
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.net.URLDecoder
import java.nio.charset.StandardCharsets.UTF_8

/** A route handler: turns a parsed [Request] into a [Response] (or throws [HttpError]). */
typealias Handler = (Request) -> Response

/** Thrown by handlers to answer with `{"error": message}` and the given 4xx status. */
class HttpError(val status: Int, message: String) : RuntimeException(message)

/**
 * One incoming request, already routed: [pathParams] holds the decoded `{name}` segments,
 * [query] the decoded query string (last value wins), and [user] the username of the
 * session named by the bearer token (null when absent or unknown, which only open routes see).
 */
class Request(
    val method: String,
    val path: String,
    val pathParams: Map<String, String>,
    val query: Map<String, String>,
    val headers: Headers,
    val body: ByteArray,
    val user: String?,
) {
    val bodyText: String get() = String(body, UTF_8)

    /** The username for routes that require a session; the router already checked it exists. */
    val username: String get() = user ?: throw HttpError(401, "unauthorized")

    fun param(name: String): String = pathParams[name] ?: throw HttpError(404, "Not found")

    /** The body as a JSON object; anything else is the caller's mistake, so 400. */
    fun jsonBody(): JsonObject =
        runCatching { Json.parseToJsonElement(bodyText) }.getOrNull() as? JsonObject
            ?: throw HttpError(400, "Invalid JSON body")
}

/** What a handler answers; build it with [json], [error] or [bytes]. */
class Response(
    val status: Int,
    val contentType: String,
    val body: ByteArray,
    val headers: Map<String, String> = emptyMap(),
) {
    companion object {
        fun json(body: JsonElement, status: Int = 200) =
            Response(status, "application/json; charset=utf-8", body.toString().toByteArray(UTF_8))

        fun json(status: Int = 200, build: JsonObjectBuilder.() -> Unit) = json(buildJsonObject(build), status)

        fun error(status: Int, message: String) = json(status) { put("error", message) }

        fun bytes(body: ByteArray, contentType: String, headers: Map<String, String> = emptyMap()) =
            Response(200, contentType, body, headers)
    }
}

/**
 * A tiny method + path-pattern router. Patterns are `/`-separated; a `{name}` segment
 * captures one decoded path segment. When several patterns match a path, the one with
 * the fewest `{}` segments wins, so `/api/articles/stats` beats `/api/articles/{id}`
 * whatever order the route groups register in.
 */
class Router {
    private class Route(val method: String, val segments: List<String>, val auth: Boolean, val handler: Handler) {
        val paramCount = segments.count { it.isParam() }

        fun match(path: List<String>): Map<String, String>? {
            if (path.size != segments.size) return null
            val params = HashMap<String, String>()
            for ((pattern, actual) in segments.zip(path)) {
                if (pattern.isParam()) params[pattern.substring(1, pattern.length - 1)] = actual
                else if (pattern != actual) return null
            }
            return params
        }
    }

    /** The outcome of [resolve]: a route with its params, or the status to answer with. */
    sealed interface Resolution {
        class Found(val handler: Handler, val auth: Boolean, val params: Map<String, String>) : Resolution
        object NotFound : Resolution
        object MethodNotAllowed : Resolution
    }

    private val routes = java.util.concurrent.CopyOnWriteArrayList<Route>()

    /** Registers a route; [auth] = false makes it reachable without a session. */
    fun add(method: String, pattern: String, auth: Boolean = true, handler: Handler) {
        routes += Route(method.uppercase(), splitPath(pattern), auth, handler)
    }

    fun get(pattern: String, auth: Boolean = true, handler: Handler) = add("GET", pattern, auth, handler)
    fun post(pattern: String, auth: Boolean = true, handler: Handler) = add("POST", pattern, auth, handler)
    fun put(pattern: String, auth: Boolean = true, handler: Handler) = add("PUT", pattern, auth, handler)
    fun patch(pattern: String, auth: Boolean = true, handler: Handler) = add("PATCH", pattern, auth, handler)
    fun delete(pattern: String, auth: Boolean = true, handler: Handler) = add("DELETE", pattern, auth, handler)

    /** Finds the route for [method] and already-decoded [path] segments. */
    fun resolve(method: String, path: List<String>): Resolution {
        val matching = routes.mapNotNull { route -> route.match(path)?.let { route to it } }
        if (matching.isEmpty()) return Resolution.NotFound
        val (route, params) = matching.filter { it.first.method == method.uppercase() }
            .minByOrNull { it.first.paramCount } ?: return Resolution.MethodNotAllowed
        return Resolution.Found(route.handler, route.auth, params)
    }

    companion object {
        private fun String.isParam() = length > 2 && startsWith("{") && endsWith("}")

        /** Splits a raw path into percent-decoded segments; empty segments (trailing '/') are dropped. */
        fun splitPath(rawPath: String): List<String> =
            rawPath.split('/').filter { it.isNotEmpty() }.map { decodePathSegment(it) }

        // URLDecoder implements form decoding, where '+' means space; in a path it is literal.
        private fun decodePathSegment(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), UTF_8)

        fun parseQuery(rawQuery: String?): Map<String, String> {
            if (rawQuery.isNullOrEmpty()) return emptyMap()
            return rawQuery.split('&').filter { it.isNotEmpty() }.associate { pair ->
                val key = pair.substringBefore('=')
                val value = if ('=' in pair) pair.substringAfter('=') else ""
                URLDecoder.decode(key, UTF_8) to URLDecoder.decode(value, UTF_8)
            }
        }
    }
}

/** The value of [key] as text if it is a JSON primitive (so `123456` and `"123456"` both work). */
fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content

/** Puts [value] under [key] unless it is null, since the API omits absent fields rather than sending null. */
fun JsonObjectBuilder.putOpt(key: String, value: Any?) {
    when (value) {
        null -> Unit
        is String -> put(key, value)
        is Number -> put(key, value)
        is Boolean -> put(key, value)
        is JsonElement -> put(key, value)
        else -> put(key, value.toString())
    }
}
