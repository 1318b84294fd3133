// Stand-in for the app's backend: a small working replacement used by the run command and the tests.
package pocketserver

import java.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.put

/** A user's settings record: the data (with its `_meta` stamps) and when it last changed. */
private class SettingsRecord(val data: JsonObject, val updatedAt: Instant?)

/**
 * `GET/PATCH /api/pocket/settings`: one record per user. A PATCH `{data, meta}` writes, for each
 * dotted `meta` path (`readerPrefs.theme`, `customThemes`, `home`) whose stamp is at least the
 * stored `_meta[path]`, the value of `data` at that path, and keeps the stamp. Both reply
 * `{data: the whole record with _meta, updatedAt}`.
 */
internal fun Router.settingsRoutes(store: Store) {
    val records = HashMap<String, SettingsRecord>()

    fun reply(r: SettingsRecord?) = Response.json {
        put("data", r?.data ?: JsonObject(emptyMap()))
        putOpt("updatedAt", r?.updatedAt?.toString())
    }

    get("/api/pocket/settings") { req -> reply(synchronized(records) { records[req.username] }) }

    patch("/api/pocket/settings") { req ->
        val body = req.jsonBody()
        val data = body["data"] as? JsonObject ?: throw HttpError(400, "data is required")
        val meta = body["meta"] as? JsonObject ?: throw HttpError(400, "meta is required")
        val merged = synchronized(records) {
            val old = records[req.username]
            var record = old?.data ?: JsonObject(emptyMap())
            var stamps = record["_meta"] as? JsonObject ?: JsonObject(emptyMap())
            var changed = false
            for ((path, stamp) in meta) {
                val at = stamp.number() ?: continue
                val value = data.at(path.split('.')) ?: continue
                if (at < (stamps[path]?.number() ?: Double.NEGATIVE_INFINITY)) continue
                record = record.with(path.split('.'), value)
                stamps = JsonObject(stamps + (path to stamp))
                changed = true
            }
            val next = if (changed) SettingsRecord(JsonObject(record + ("_meta" to stamps)), store.now()) else old
            next?.also { records[req.username] = it }
        }
        reply(merged)
    }
}

private fun JsonElement.number(): Double? = (this as? JsonPrimitive)?.content?.toDoubleOrNull()

private fun JsonObject.at(path: List<String>): JsonElement? =
    path.fold(this as JsonElement?) { e, key -> (e as? JsonObject)?.get(key) }

/** A copy with [value] at [path], making the objects on the way as needed. */
private fun JsonObject.with(path: List<String>, value: JsonElement): JsonObject {
    val key = path.first()
    val inner = if (path.size == 1) value else ((this[key] as? JsonObject) ?: JsonObject(emptyMap())).with(path.drop(1), value)
    return JsonObject(this + (key to inner))
}
