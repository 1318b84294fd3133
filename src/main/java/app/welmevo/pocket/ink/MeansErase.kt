package app.welmevo.pocket.ink

import android.view.MotionEvent

/**
 * Whether the stylus is rubbing out: its eraser end is down or a barrel button is held. Both
 * forms share one JVM signature, hence the other name for this one.
 */
@JvmName("isErasing")
fun meansErase(e: MotionEvent): Boolean = e.meansErase()

fun MotionEvent.meansErase(): Boolean =
    getToolType(0) == MotionEvent.TOOL_TYPE_ERASER ||
        (buttonState and (MotionEvent.BUTTON_STYLUS_PRIMARY or MotionEvent.BUTTON_STYLUS_SECONDARY)) != 0
