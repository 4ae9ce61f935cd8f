/*
 * Wraps terminal content in a frame that turns touches into pinch zoom and, when swipeKeys is on,
 * into repeated key presses. dispatchTouchEvent resets per-gesture state on each down event, feeds
 * every event to the scale detector and marks any multi-pointer gesture as a pinch.
 * onInterceptTouchEvent takes over a single-finger move once it passes the touch slop before the
 * long-press timeout, and fixes its axis. onTouchEvent then sends one key per step of movement
 * along that axis and carries the leftover distance between events.
 */
package org.garlanix.kotlin

import android.content.Context
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.max

internal class TerminalTouchLayout(
    context: Context,
    onZoom: (Float) -> Unit,
    onFinished: () -> Unit,
    private val onKey: (Int) -> Unit,
) : FrameLayout(context) {
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * The repeat distance is the larger of twice the slop and 24dp; for example, a slop of 16px at
     * density 2 gives max(32, 48) = 48px.
     */
    private val step = maxOf(slop * 2f, 24f * resources.displayMetrics.density)
    private val scale = ScaleGestureDetector(context, TerminalTouchScaleListener(onZoom, onFinished)).apply { isQuickScaleEnabled = false }
    private var pinching = false
    private var horizontal = false
    /**
     * Set by TerminalViewport's update callback; while it is false, only pinch zoom is handled.
     */
    var swipeKeys = false
    private var swiping = false
    private var originX = 0f
    private var originY = 0f
    private var remainder = 0f
    private var sent = false

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            pinching = false
            swiping = false
            sent = false
            remainder = 0f
            originX = event.x
            originY = event.y
        }
        if (event.pointerCount > 1) {
            pinching = true
        }
        // This clears any earlier disallow request from a child, so onInterceptTouchEvent can
        // still claim pinches and swipe-mode moves.
        if (pinching || swipeKeys && event.actionMasked == MotionEvent.ACTION_MOVE) {
            super.requestDisallowInterceptTouchEvent(false)
        }
        scale.onTouchEvent(event)
        val handled = super.dispatchTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            pinching = false
        }
        return handled
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (pinching || swiping) return true
        if (!swipeKeys || event.actionMasked != MotionEvent.ACTION_MOVE) return false
        // A finger held past the long-press timeout is left to the child rather than treated as a
        // swipe.
        if (event.eventTime - event.downTime >= ViewConfiguration.getLongPressTimeout()) return false
        val dx = event.x - originX
        val dy = event.y - originY
        val distance = max(abs(dx), abs(dy))
        if (distance <= slop) return false
        // The axis is fixed once per gesture by the larger component, and a tie counts as
        // vertical.
        horizontal = abs(dx) > abs(dy)
        swiping = true
        parent.requestDisallowInterceptTouchEvent(true)
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Events are consumed without sending keys while pinching, outside an active swipe, or on
        // cancel.
        if (pinching || !swiping || event.actionMasked == MotionEvent.ACTION_CANCEL) return true
        // The origin is advanced on every event, so delta is the movement since the previous
        // event, and it is added to remainder.
        val delta = if (horizontal) event.x - originX else event.y - originY
        originX = event.x
        originY = event.y
        remainder += delta
        // Key codes handed to the emulator for each swipe direction
        val key = when {
            horizontal && remainder < 0f -> 8
            horizontal -> 7
            remainder < 0f -> 6
            else -> 5
        }
        // With a step of 48 and a remainder of -130, two presses of key 8 are sent and -34 is
        // left, because Kotlin's % keeps the dividend's sign.
        val count = (abs(remainder) / step).toInt()
        repeat(count) {
            onKey(key)
            sent = true
        }
        remainder %= step
        // A swipe that never reached a full step still sends one key when the finger lifts.
        if (event.actionMasked == MotionEvent.ACTION_UP && !sent && remainder != 0f) {
            onKey(key)
        }
        return true
    }
}
