/*
 * Implements InkStore.Remote for the page named by the activity's pageId. Pull and push call the
 * notes API and return whatever fromServer accepts from the reply, and enqueue queues the same
 * PATCH for later.
 */
package app.welmevo.pocket.ui.ink

import app.welmevo.pocket.PocketApp
import app.welmevo.pocket.data.api.PatchNotePageRequest
import app.welmevo.pocket.ui.pen.InkStore

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** Remote sync for one handwritten page. */
internal class InkRemote(
    private val activity: HandwrittenPageActivity,
) : InkStore.Remote {

    override suspend fun pull(): JsonObject? {
        val page = PocketApp.get().api.pocket.getNotePage(activity.pageId).page
        return activity.fromServer(page.title, page.content)
    }

    /**
     * The body includes the current template; "Synced" is shown only after the call returns, so a
     * throwing request shows nothing here.
     */
    override suspend fun push(local: JsonObject): JsonObject? {
        val page = PocketApp.get().api.pocket.patchNotePage(
            activity.pageId,
            PatchNotePageRequest(content = activity.withPageFields(local)),
        ).page
        activity.status("Synced")
        return activity.fromServer(page.title, page.content)
    }

    override fun enqueue(local: JsonObject) {
        activity.status("Offline — will sync")
        // The first argument is a per-page key; handling of repeated keys is left to the offline
        // queue.
        PocketApp.get().offline.enqueue(
            "note-ink:${activity.pageId}",
            "PATCH",
            "api/notes/pages/${activity.pageId}",
            Json.encodeToString(
                PatchNotePageRequest.serializer(),
                PatchNotePageRequest(content = activity.withPageFields(local)),
            ),
        )
    }
}
