package app.welmevo.pocket.ui.ink

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicLong

/**
 * Detects a MAIN-THREAD FREEZE -- the app doesn't crash, it just stops responding, and no
 * exception fires.
 *
 * Because a frozen thread can't record its own death, this runs on ANOTHER thread and asks main
 * on a fixed interval. If main fails to answer within [timeoutMs], it's wedged -- and at that
 * moment its stack shows what it's stuck doing.
 */
class MainThreadWatchdog(
    private val context: Context,
    private val timeoutMs: Long = 6_000,
) {
  private val main = Handler(Looper.getMainLooper())

  @Volatile private var running = false
  private var thread: Thread? = null

  private val sent = AtomicLong(0)
  private val seen = AtomicLong(0)

  fun start() {
    if (running) return
    running = true
    thread =
        Thread({
              while (running) {
                val n = sent.incrementAndGet()
                // Main sets seen to n only when this post runs; if seen is still below n after
                // timeoutMs, main is stuck.
                main.post { seen.set(n) }

                try {
                  Thread.sleep(timeoutMs)
                } catch (_: InterruptedException) {
                  return@Thread
                }
                // A stop() during the sleep ends the loop without reporting.
                if (!running) return@Thread

                if (seen.get() < n) {
                  report()
                  // Only the first freeze is reported; the thread then exits.
                  return@Thread
                }
              }
            }, "ink-watchdog")
            .apply {
              // Daemon, so it never keeps the process alive.
              isDaemon = true
              start()
            }
  }

  private fun report() {
    val stack =
        Looper.getMainLooper().thread.stackTrace.joinToString("\n") { "\tat $it" }

    InkCrashLog.write(
        context,
        buildString {
          // Whole seconds only: the default 6000 ms prints as 6s.
          append("MAIN THREAD FROZE (no exception — ${timeoutMs / 1000}s without responding)\n")
          append("device=${Build.MANUFACTURER} ${Build.MODEL}\n")
          append("sdk=${Build.VERSION.SDK_INT}\n\n")
          append("main thread stack — the top frame is where it is stuck:\n")
          append(stack)
        },
    )
  }

  fun stop() {
    running = false
    // The interrupt wakes the sleep so the thread exits at once.
    thread?.interrupt()
    thread = null
  }
}
