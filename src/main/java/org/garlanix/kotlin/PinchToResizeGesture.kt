/*
 * Follows one pointer gesture from first down until every pointer lifts, reading events in the
 * Initial pass. Zoom only accumulates until it passes touch slop, and only then is it reported.
 * From then on, every change is consumed and onFinished ends the gesture.
 */
package org.garlanix.kotlin

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlin.math.abs

/**
 * 侦听双指捏合手势，用于调整字体大小。
 */
internal suspend fun AwaitPointerEventScope.detectPinchToResize(
    onZoom: (Float) -> Unit,
    onFinished: () -> Unit,
) {
    var zoom = 1F
    var pastTouchSlop = false
    try {
        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)

        do {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // Only pointers pressed in both this event and the previous one count, so a finger
            // that just landed adds no zoom yet.
            val pressedCount = event.changes.count { it.pressed && it.previousPressed }
            if (pressedCount >= 2) {
                val currentZoom = event.calculateZoom()
                zoom *= currentZoom
                // For example, an accumulated zoom of 1.05 with a centroid size of 200 gives 10
                // px, which crosses slop only if touchSlop is below 10.
                if (!pastTouchSlop && abs(1 - zoom) * event.calculateCentroidSize(useCurrent = false) > viewConfiguration.touchSlop) {
                    pastTouchSlop = true
                    // The first report passes the whole accumulated product so no pre-slop scaling
                    // is lost; later reports pass only the per-event factor.
                    onZoom(zoom)
                } else if (pastTouchSlop) {
                    onZoom(currentZoom)
                }
            } else if (!pastTouchSlop) {
                // Dropping below two fingers before slop restarts accumulation at 1.
                zoom = 1F
            }

            if (pastTouchSlop) event.changes.forEach { it.consume() }
        } while (event.changes.any { it.pressed })
    } finally {
        // Also runs on cancellation, but only if zoom was ever reported.
        if (pastTouchSlop) onFinished()
    }
}
