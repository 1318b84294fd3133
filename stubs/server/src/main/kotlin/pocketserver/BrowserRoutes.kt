// Stand-in for the app's backend: a small working replacement used by the run command and the tests.
package pocketserver

import kotlinx.serialization.json.put

/**
 * What the in-app browser sends besides saves: the pages it renders, kept as the newest copy of
 * their URL so that a later rescrape or enrich reads what the user saw.
 */
internal fun Router.browserRoutes(store: Store) {
    post("/api/pocket/page-cache") { req ->
        val body = req.jsonBody()
        val uri = Urls.parseHttp(body.string("url")) ?: throw HttpError(400, "A valid http(s) url is required")
        val html = body.string("html")?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "html is required")
        store.putPage(Urls.normalise(uri), html)
        Response.json { put("ok", true) }
    }
}
