/*
 * Connects the pen's ink storage to the Pocket API for one article: pull and push exchange the
 * article's ink document with the server, and enqueue stores the same PUT in the offline queue to
 * send later.
 */
package app.welmevo.pocket.ui.reader

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.PutInkRequest
import app.welmevo.pocket.ui.pen.InkStore

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * [InkStore.Remote] backed by the Pocket API: pull/push the article's ink
 * document and offline-queue a push.
 */
internal class ReaderInkRemote(private val articleId: String) : InkStore.Remote {

    override suspend fun pull(): JsonObject? {
        return PocketApp.get().api.pocket.getInk(articleId).data
    }

    override suspend fun push(local: JsonObject): JsonObject? {
        return PocketApp.get().api.pocket.putInk(articleId, PutInkRequest(local)).data
    }

    /**
     * The queued body is serialized from the same PutInkRequest that push sends, under the key
     * "ink:" plus the article id.
     */
    override fun enqueue(local: JsonObject) {
        PocketApp.get().offline.enqueue(
            key = "ink:$articleId",
            method = "PUT",
            path = "api/articles/$articleId/ink",
            body = Json.encodeToString(PutInkRequest.serializer(), PutInkRequest(local)),
        )
    }
}
