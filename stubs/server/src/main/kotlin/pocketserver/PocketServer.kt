// Stand-in for the app's backend: a small working replacement used by the run command and the tests.
package pocketserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.put
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Duration
import java.util.concurrent.ExecutorService
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * The backend stand-in: an in-memory HTTP/JSON server on 127.0.0.1 only.
 *
 * Pass port 0 (the default) to get a free port, then read [port] / [baseUrl] after [start].
 * Route groups are extension functions on [Router] registered in `init`; add new groups there.
 * Tests may reach into [store] directly, or use [tokenFor] to start signed in.
 */
class PocketServer(private val requestedPort: Int = 0) {
    val store = Store()
    val router = Router()
    val notes = NotePages()
    val highlightFeed = HomeFeedHighlights()

    /** Fixed for this instance, so a token minted for another server instance is refused. */
    val googleClientId: String = "pocket-stub-client-${randomHex(8)}.apps.example"

    /** What `GET /api/pocket/apk/version` announces; a test can raise it to offer an update. */
    @Volatile var apkVersionCode: Int = 0
    @Volatile var apkVersionName: String = ""

    /** The APK served by `GET /api/pocket/apk`; null answers 404. */
    @Volatile var apkBytes: ByteArray? = null

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    init {
        router.authRoutes(this)
        router.articleRoutes(store)
        router.readerRoutes(store)
        router.apkRoutes()
        router.notesRoutes(store, notes)
        router.libraryRoutes(store)
        router.settingsRoutes(store)
        router.homeFeedRoutes(store, highlightFeed)
    }

    /** The bound port; only meaningful once started. */
    val port: Int get() = checkNotNull(server) { "server not started" }.address.port

    val baseUrl: String get() = "http://127.0.0.1:$port/"

    @Synchronized
    fun start(): PocketServer {
        check(server == null) { "already started" }
        // Loopback literal, not "localhost": the server must never listen on another interface.
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0)
        // Small and bounded; when every worker is busy the accepting thread handles the request itself.
        val pool = ThreadPoolExecutor(0, 16, 30, TimeUnit.SECONDS, SynchronousQueue()) { r ->
            Thread(r, "pocket-server").apply { isDaemon = true }
        }.apply { rejectedExecutionHandler = ThreadPoolExecutor.CallerRunsPolicy() }
        http.executor = pool
        http.createContext("/") { exchange ->
            try {
                dispatch(exchange)
            } finally {
                exchange.close()
            }
        }
        http.start()
        server = http
        executor = pool
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** A fresh single-use 6-digit code that signs [username] in, valid for 10 minutes. */
    fun newPairingCode(username: String = "reader"): String = store.issuePairingCode(username, PAIRING_TTL)

    /** A session token for [username], as if they had signed in; lets a test skip pairing. */
    fun tokenFor(username: String): String = store.newSession(username)

    private fun Router.apkRoutes() {
        get("/api/pocket/apk/version") {
            Response.json {
                put("versionCode", apkVersionCode)
                put("versionName", apkVersionName)
            }
        }
        // Open, so the app can hand the download URL straight to the system installer.
        get("/api/pocket/apk", auth = false) {
            val bytes = apkBytes ?: throw HttpError(404, "No build uploaded")
            Response.bytes(
                bytes, "application/vnd.android.package-archive",
                mapOf("Content-Disposition" to "attachment; filename=\"pocket.apk\""),
            )
        }
    }

    private fun dispatch(exchange: HttpExchange) {
        val response = try {
            handle(exchange)
        } catch (e: HttpError) {
            Response.error(e.status, e.message ?: "error")
        } catch (e: Exception) {
            e.printStackTrace()
            Response.error(500, "Internal error")
        }
        response.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.responseHeaders.set("Content-Type", response.contentType)
        val noBody = exchange.requestMethod.equals("HEAD", ignoreCase = true) || response.status == 204
        exchange.sendResponseHeaders(response.status, if (noBody) -1 else response.body.size.toLong())
        if (!noBody) exchange.responseBody.write(response.body)
    }

    private fun handle(exchange: HttpExchange): Response {
        val method = exchange.requestMethod.uppercase()
        val (path, query) = try {
            Router.splitPath(exchange.requestURI.rawPath ?: "/") to Router.parseQuery(exchange.requestURI.rawQuery)
        } catch (e: IllegalArgumentException) { // malformed %-escapes
            throw HttpError(400, "Bad request")
        }
        val route = when (val r = router.resolve(method, path)) {
            is Router.Resolution.Found -> r
            Router.Resolution.NotFound -> throw HttpError(404, "Not found")
            Router.Resolution.MethodNotAllowed -> throw HttpError(405, "Method not allowed")
        }
        val token = exchange.requestHeaders.getFirst("Authorization")
            ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
        val user = token?.let(store::userForToken)
        if (route.auth && user == null) throw HttpError(401, "unauthorized")
        val body = exchange.requestBody.use { it.readAllBytes() }
        val request = Request(method, exchange.requestURI.rawPath, route.params, query, exchange.requestHeaders, body, user)
        return route.handler(request)
    }

    private companion object {
        val PAIRING_TTL: Duration = Duration.ofMinutes(10)

        fun randomHex(bytes: Int): String =
            ByteArray(bytes).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
    }
}
