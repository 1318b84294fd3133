package app.welmevo.pocket.ui.home

import app.welmevo.pocket.databinding.HomeBodyClockBinding

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Keeps the "clock" widget's readout live. Formats the time each tick, optionally the date,
 * then waits one second (when showing seconds) or twenty seconds before the next pass,
 * for as long as the given scope is active.
 */
internal class ClockTicker(
    private val binding: HomeBodyClockBinding,
    private val timeFmt: SimpleDateFormat,
    private val showDate: Boolean,
    private val dateFmt: SimpleDateFormat,
    private val seconds: Boolean,
) {
    suspend fun run(scope: CoroutineScope) {
        // The scope is checked once per pass. Cancelling the calling coroutine also ends the loop
        // inside delay.
        while (scope.isActive) {
            // One Date feeds both formats, so time and date can't disagree across a midnight tick.
            val now = Date()
            binding.clockTime.text = timeFmt.format(now)
            if (showDate) binding.clockDate.text = dateFmt.format(now)
            // Without seconds, the shown minute can lag by up to 20 s.
            delay(if (seconds) 1_000L else 20_000L)
        }
    }
}
