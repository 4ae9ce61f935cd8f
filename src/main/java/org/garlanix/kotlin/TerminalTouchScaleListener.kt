/*
 * Forwards each pinch scale factor to onZoom and calls onFinished when the gesture ends; returning
 * true makes each factor relative to the previous event.
 */
package org.garlanix.kotlin

import android.view.ScaleGestureDetector

internal class TerminalTouchScaleListener(
    private val onZoom: (Float) -> Unit,
    private val onFinished: () -> Unit,
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        onZoom(detector.scaleFactor)
        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        onFinished()
    }
}
