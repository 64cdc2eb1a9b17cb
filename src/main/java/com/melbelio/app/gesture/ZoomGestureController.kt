/*
 * Turns a per-frame stream of pinch and cursor inputs into a target zoom ratio through three
 * phases: idle, a hold that must stay still for HOLD_TO_ZOOM_MS, then adjustment driven by
 * vertical travel from an anchor. update is called once per frame and keeps all phase, timing and
 * filter state between calls. Releasing the pinch or disabling gestures resets the machine.
 * Tracking loss gets a short grace period before it cancels. During adjustment the ratio lives in
 * log space and is advanced by RustZoomMath from the cursor's vertical offset and the elapsed
 * frame time.
 */
package com.melbelio.app.gesture

import com.melbelio.app.tracking.CursorPosition
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.sign

class ZoomGestureController {
    /**
     * IDLE waits for a pinch, HOLDING times a still grab, and ADJUSTING maps vertical travel to
     * zoom.
     */
    private enum class Phase { IDLE, HOLDING, ADJUSTING }

    private var phase = Phase.IDLE
    private var pinchStartedAtMs: Long? = null
    private var trackingLostAtMs: Long? = null
    /**
     * Set when a pinch starts on an actionable target, when it moves too far while holding, or
     * when tracking loss cancels it. It is cleared only by reset, which runs on release or when
     * gestures are disabled.
     */
    private var blockedUntilRelease = false
    private var grabStartY = 0f
    private var grabStartX = 0f
    private var anchorY = 0f
    private var anchorLogRatio = 0f
    /**
     * Smoothed log ratio carried from frame to frame; it starts equal to anchorLogRatio so
     * adjustment begins without a jump.
     */
    private var filteredLogRatio = 0f
    private var lastUpdateTimestampMs: Long? = null
    /**
     * Last ratio handed out outside idle, reused so release and tracking loss hold that level
     * instead of jumping to the live ratio.
     */
    private var lastOutputRatio = 1f

    fun update(
        timestampMs: Long,
        gesturesEnabled: Boolean,
        pinchActive: Boolean,
        cursor: CursorPosition?,
        trackingLost: Boolean,
        startedOnActionableTarget: Boolean,
        currentRatio: Float,
        maximumRatio: Float,
        sensitivity: GestureSensitivity,
        actualRatio: Float? = null,
    ): ZoomGestureOutput {
        // Example: maximum 0.5 and current 3 give maximum 1 and current 1, so every later clamp
        // has a valid range.
        val maximum = maximumRatio.coerceAtLeast(MIN_ZOOM_RATIO)
        val current = currentRatio.coerceIn(MIN_ZOOM_RATIO, maximum)
        // Prefer the actual ratio when it is known and finite; otherwise fall back to the current one.
        val observed = (actualRatio ?: current)
            .takeIf(Float::isFinite)
            ?.coerceIn(MIN_ZOOM_RATIO, maximum)
            ?: current

        if (!gesturesEnabled) {
            reset(current)
            return output(current, ZoomGestureState.Idle)
        }
        if (trackingLost || cursor == null) {
            return handleTrackingLoss(timestampMs, current)
        }
        // A tracked frame ends any grace period, so the next loss starts its timer afresh.
        trackingLostAtMs = null

        if (!pinchActive) {
            // Outside idle, keep the last output level instead of jumping to the live ratio.
            val heldRatio = if (phase == Phase.IDLE) current else lastOutputRatio.coerceIn(MIN_ZOOM_RATIO, maximum)
            reset(heldRatio)
            return output(heldRatio, ZoomGestureState.Idle)
        }

        if (phase == Phase.IDLE) {
            if (blockedUntilRelease) {
                // Stay idle until the pinch is released.
                lastOutputRatio = current
                return output(current, ZoomGestureState.Idle)
            }
            // The target check runs only on the first pinched frame; a true value latches until
            // release, so that pinch never becomes a zoom.
            blockedUntilRelease = startedOnActionableTarget
            if (blockedUntilRelease) {
                lastOutputRatio = current
                return output(current, ZoomGestureState.Idle)
            }

            phase = Phase.HOLDING
            pinchStartedAtMs = timestampMs
            grabStartY = cursor.y
            grabStartX = cursor.x
            lastOutputRatio = observed
            return output(observed, ZoomGestureState.Holding(0f))
        }

        if (phase == Phase.HOLDING) {
            // If no start time was recorded, the current timestamp becomes the start, giving a
            // held time of zero.
            val startedAt = pinchStartedAtMs ?: timestampMs.also { pinchStartedAtMs = it }
            val heldMs = (timestampMs - startedAt).coerceAtLeast(0L)
            // Travel before the hold completes blocks zooming until the pinch is released.
            val travel = hypot(cursor.x - grabStartX, cursor.y - grabStartY)
            if (travel > STEADY_GRAB_MAX_TRAVEL) {
                blockedUntilRelease = true
                phase = Phase.IDLE
                pinchStartedAtMs = null
                lastOutputRatio = observed
                return output(observed, ZoomGestureState.Idle)
            }
            // Example: 225 ms held of 450 gives Holding(0.5) while the ratio stays at the level
            // captured when the pinch began.
            if (heldMs < HOLD_TO_ZOOM_MS) {
                return output(
                    lastOutputRatio,
                    ZoomGestureState.Holding(heldMs.toFloat() / HOLD_TO_ZOOM_MS),
                )
            }
            // The cursor's y at this frame becomes the anchor and the observed ratio the log-space
            // baseline.
            phase = Phase.ADJUSTING
            anchorY = cursor.y
            anchorLogRatio = ln(observed.coerceAtLeast(MIN_ZOOM_RATIO))
            filteredLogRatio = anchorLogRatio
            lastOutputRatio = observed
            lastUpdateTimestampMs = timestampMs
            return output(observed, ZoomGestureState.Adjusting(ZoomDirection.STEADY))
        }

        // Positive when the cursor's y is smaller than the anchor's. Example: anchor 0.5 and
        // cursor 0.45 give 0.05, minus the 0.025 dead zone leaves 0.025, so the direction is IN;
        // here the value only picks the direction.
        val verticalError = anchorY - cursor.y
        val zoomError = if (abs(verticalError) <= VERTICAL_DEAD_ZONE) 0f else {
            sign(verticalError) * (abs(verticalError) - VERTICAL_DEAD_ZONE)
        }
        // Frame gap fed to the filter, clamped to 0..100 ms so a stall or a backward timestamp
        // cannot produce a huge or negative step.
        val elapsedMs = lastUpdateTimestampMs
            ?.let { timestampMs - it }
            ?.coerceIn(0L, MAX_FILTER_FRAME_MS)
            ?: 0L
        filteredLogRatio = RustZoomMath.advance(
            anchorY = anchorY,
            cursorY = cursor.y,
            anchorLog = anchorLogRatio,
            previousLog = filteredLogRatio,
            maximum = maximum,
            travel = GestureSettings.profile(sensitivity).zoomFullRangeTravel,
            elapsedMs = elapsedMs,
        )
        lastUpdateTimestampMs = timestampMs
        // Converted back from log space and clamped to [1, maximum], while filteredLogRatio keeps
        // the unclamped value for the next frame.
        lastOutputRatio = exp(filteredLogRatio).coerceIn(MIN_ZOOM_RATIO, maximum)

        val direction = when {
            zoomError > 0f -> ZoomDirection.IN
            zoomError < 0f -> ZoomDirection.OUT
            else -> ZoomDirection.STEADY
        }
        return output(lastOutputRatio, ZoomGestureState.Adjusting(direction))
    }

    /**
     * Seeds the filter and held output from the given ratio, raised to at least 1, so the next
     * session starts from that level.
     */
    fun reset(currentRatio: Float = MIN_ZOOM_RATIO) {
        phase = Phase.IDLE
        pinchStartedAtMs = null
        trackingLostAtMs = null
        blockedUntilRelease = false
        grabStartY = 0f
        anchorY = 0f
        anchorLogRatio = 0f
        filteredLogRatio = ln(currentRatio.coerceAtLeast(MIN_ZOOM_RATIO))
        lastUpdateTimestampMs = null
        lastOutputRatio = currentRatio.coerceAtLeast(MIN_ZOOM_RATIO)
    }

    private fun handleTrackingLoss(timestampMs: Long, currentRatio: Float): ZoomGestureOutput {
        // The first lost frame stamps the start, and later lost frames measure against it until a
        // tracked frame clears it.
        val lostAt = trackingLostAtMs ?: timestampMs.also { trackingLostAtMs = it }
        val currentPhase = phase
        // Example: lost at 1000 ms, a frame at 1250 exceeds the 200 ms grace and cancels, while
        // one at 1150 still holds.
        if (timestampMs - lostAt > TRACKING_LOSS_GRACE_MS) {
            val cancelledRatio = (if (phase == Phase.IDLE) currentRatio else lastOutputRatio)
                .coerceAtLeast(MIN_ZOOM_RATIO)
            reset(cancelledRatio)
            // Require a release before a new zoom may begin.
            blockedUntilRelease = true
            return output(cancelledRatio, ZoomGestureState.Idle)
        }

        // During a grace pause hold the exact last level.
        val heldRatio = if (phase == Phase.IDLE) currentRatio else lastOutputRatio
        val heldState = when (currentPhase) {
            Phase.HOLDING -> ZoomGestureState.Holding(
                pinchStartedAtMs
                    ?.let { ((timestampMs - it).toFloat() / HOLD_TO_ZOOM_MS).coerceIn(0f, 1f) }
                    ?: 0f,
            )
            Phase.ADJUSTING -> ZoomGestureState.Adjusting(ZoomDirection.STEADY)
            Phase.IDLE -> ZoomGestureState.Idle
        }
        return output(heldRatio, heldState)
    }

    /**
     * Raises every returned ratio to at least 1.
     */
    private fun output(ratio: Float, state: ZoomGestureState) = ZoomGestureOutput(
        targetRatio = ratio.coerceAtLeast(MIN_ZOOM_RATIO),
        state = state,
    )

    companion object {
        const val HOLD_TO_ZOOM_MS = 450L
        const val TRACKING_LOSS_GRACE_MS = 200L
        // Vertical travel from the anchor that is ignored before zooming starts.
        const val VERTICAL_DEAD_ZONE = 0.025f
        // Largest travel allowed while holding before the pinch is treated as a swipe.
        private const val STEADY_GRAB_MAX_TRAVEL = 0.02f
        private const val MAX_FILTER_FRAME_MS = 100L
        private const val MIN_ZOOM_RATIO = 1f
    }
}
