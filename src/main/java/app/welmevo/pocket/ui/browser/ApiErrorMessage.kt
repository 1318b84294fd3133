package app.welmevo.pocket.ui.browser

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import retrofit2.HttpException

/** Render any error as a one-line string for a toast or status line: the `error`
 *  field of an HTTP error body when present, else the status code and
 *  the start of the body. */
internal fun Throwable.extractApiErrorMessage(): String =
    if (this is HttpException) {
        // Reading the error body can throw; a failed read is treated like an empty body.
        val raw = try { response()?.errorBody()?.string() } catch (_: Exception) { null }
            .orEmpty()
        // A non-JSON body or one without an `error` field gives "HTTP <code> <first 200
        // chars>". An empty body gives just "HTTP <code>" after trim.
        raw.takeIf { it.isNotBlank() }
            ?.let { runCatching { ((Json.parseToJsonElement(it) as? JsonObject)?.get("error") as? JsonPrimitive)?.content }.getOrNull() }
            ?: "HTTP ${code()} ${raw.take(200)}".trim()
    } else message ?: javaClass.simpleName
