// Stand-in for the app's backend: a small working replacement used by the run command and the tests.
package pocketserver

import java.util.concurrent.CountDownLatch

/**
 * Runs the stand-in server until the process is stopped.
 * Usage: `pocketserver.MainKt [port]` (default 8765). Prints the base URL and a pairing code
 * for user "reader" so a person can sign the app in.
 */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 8765
    val server = PocketServer(port).start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("pocket-server listening on ${server.baseUrl}")
    println("pairing code: ${server.newPairingCode("reader")}")
    System.out.flush()
    // Block explicitly rather than relying on the HTTP server's own thread to keep the JVM alive.
    CountDownLatch(1).await()
}
