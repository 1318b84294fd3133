// Stand-in for the app's backend: a small working replacement used by the run command and the tests.
package pocketserver

import kotlinx.serialization.json.put

/**
 * What the library does to a whole article: delete it. Its snapshot and original file go out of
 * reach with it, since their routes look the article up first.
 */
internal fun Router.libraryRoutes(store: Store) {
    delete("/api/articles/{id}") { req ->
        store.deleteArticle(req.username, req.param("id")) ?: throw HttpError(404, "Not found")
        Response.json { put("deleted", true) }
    }
}
