/*
 * Turns a stream of timestamped, normalized finger distances into pinch start and release events.
 * Each update smooths the distance with a time-based exponential filter and derives a closing
 * speed from consecutive smoothed values. It then steps a five-state machine whose thresholds,
 * confirm times and cooldown come from the current sensitivity profile. A pinch starts only after
 * staying at or below the activation threshold for the confirm time, and ends only after staying
 * at or above the release threshold for the release confirm time. Disabled or unreliable input
 * drops all filter history and makes the machine wait for an observed release before another pinch
 * can start.
 */
package com.melbelio.app.gesture

import kotlin.math.exp

class PinchGestureRecognizer(
    sensitivity: GestureSensitivity = GestureSettings.defaultSensitivity,
) {
    /**
     * Volatile so that a profile replaced by setSensitivity is seen by the next update even from
     * another thread; no other field here is marked this way.
     */
    @Volatile
    private var profile = GestureSettings.profile(sensitivity)
    private var state = PinchRecognitionState.OPEN
    /**
     * Time at which the smoothed distance first reached the activation threshold; every state
     * except CANDIDATE clears it.
     */
    private var candidateStartedAtMs: Long? = null
    /**
     * Time at which the release threshold was first reached in RELEASING or WAITING_FOR_RELEASE;
     * it is cleared when the distance drops back.
     */
    private var releaseStartedAtMs: Long? = null
    private var lastFilterTimestampMs: Long? = null
    private var filteredDistance: Float? = null
    /**
     * Previous smoothed distance and its time, kept separately from the filter's own history for
     * the closing-velocity calculation.
     */
    private var previousFilteredDistance: Float? = null
    private var previousVelocityTimestampMs: Long? = null
    /**
     * Earliest time a new pinch may start, where MIN_VALUE means no cooldown is pending; it is set
     * to the start time plus commandCooldownMs.
     */
    private var nextCommandAllowedAtMs = Long.MIN_VALUE

    fun setSensitivity(sensitivity: GestureSensitivity) {
        profile = GestureSettings.profile(sensitivity)
    }

    /**
     * Feeds one sample and returns the state after it. trackingReliable defaults to whether a
     * distance was given, so passing null alone counts as lost tracking. A repeated or earlier
     * timestamp skips smoothing and yields zero velocity.
     */
    fun update(
        timestampMs: Long,
        normalizedDistance: Float?,
        trackingReliable: Boolean = normalizedDistance != null,
        enabled: Boolean = true,
    ): PinchGestureResult {
        // Each of these cases, including a NaN or infinite distance, counts as lost tracking, so a
        // hand that reappears already pinched cannot fire a start.
        if (!enabled || !trackingReliable || normalizedDistance == null || !normalizedDistance.isFinite()) {
            enterWaitingForObservedRelease()
            return result(pinchStarted = false, pinchReleased = false, closingVelocity = 0f)
        }

        // Negative distances are clamped to zero before smoothing.
        val filtered = filterDistance(
            value = normalizedDistance.coerceAtLeast(0f),
            timestampMs = timestampMs,
        )
        val velocity = calculateClosingVelocity(filtered, timestampMs)
        var started = false
        var released = false

        when (state) {
            PinchRecognitionState.OPEN -> {
                releaseStartedAtMs = null
                // Uses <=, so a distance exactly at the threshold starts the candidate timer.
                if (filtered <= profile.pinchActivationThreshold) {
                    state = PinchRecognitionState.CANDIDATE
                    candidateStartedAtMs = timestampMs
                }
            }
            PinchRecognitionState.CANDIDATE -> {
                releaseStartedAtMs = null
                // One sample above the threshold abandons the candidate, so the confirm time must
                // pass without interruption.
                if (filtered > profile.pinchActivationThreshold) {
                    state = PinchRecognitionState.OPEN
                    candidateStartedAtMs = null
                } else {
                    val startedAt = candidateStartedAtMs ?: timestampMs.also {
                        candidateStartedAtMs = it
                    }
                    // Example: with an 80 ms confirm time, a candidate begun at 1000 confirms on
                    // the first sample at or after 1080.
                    if (timestampMs - startedAt >= profile.pinchConfirmMs) {
                        candidateStartedAtMs = null
                        // A pinch confirmed during the cooldown is swallowed: it goes to
                        // WAITING_FOR_RELEASE with no start reported, so the hand must open before
                        // another try.
                        if (timestampMs >= nextCommandAllowedAtMs) {
                            state = PinchRecognitionState.PINCHED
                            started = true
                            // Saturating, so a very large cooldown clamps to Long.MAX_VALUE
                            // instead of wrapping around.
                            nextCommandAllowedAtMs = timestampMs.saturatingAdd(
                                profile.commandCooldownMs,
                            )
                        } else {
                            state = PinchRecognitionState.WAITING_FOR_RELEASE
                        }
                    }
                }
            }
            PinchRecognitionState.PINCHED -> {
                candidateStartedAtMs = null
                // Release is judged against its own threshold, separate from activation, which
                // gives hysteresis between start and end.
                if (filtered >= profile.pinchReleaseThreshold) {
                    state = PinchRecognitionState.RELEASING
                    releaseStartedAtMs = timestampMs
                }
            }
            PinchRecognitionState.RELEASING -> {
                candidateStartedAtMs = null
                // Dropping back below the release threshold cancels the release, and the pinch
                // continues without reporting anything.
                if (filtered < profile.pinchReleaseThreshold) {
                    state = PinchRecognitionState.PINCHED
                    releaseStartedAtMs = null
                } else {
                    val startedAt = releaseStartedAtMs ?: timestampMs.also {
                        releaseStartedAtMs = it
                    }
                    // The release is reported once. releaseStartedAtMs is kept, so the next sample
                    // in WAITING_FOR_RELEASE already meets the confirm time and can open as soon
                    // as the cooldown has passed.
                    if (timestampMs - startedAt >= profile.releaseConfirmMs) {
                        state = PinchRecognitionState.WAITING_FOR_RELEASE
                        released = true
                    }
                }
            }
            PinchRecognitionState.WAITING_FOR_RELEASE -> {
                candidateStartedAtMs = null
                if (filtered >= profile.pinchReleaseThreshold) {
                    val startedAt = releaseStartedAtMs ?: timestampMs.also {
                        releaseStartedAtMs = it
                    }
                    // The hand must be seen open for releaseConfirmMs and the cooldown must have
                    // expired, so the cooldown also holds the machine out of OPEN.
                    if (
                        timestampMs - startedAt >= profile.releaseConfirmMs &&
                        timestampMs >= nextCommandAllowedAtMs
                    ) {
                        state = PinchRecognitionState.OPEN
                        releaseStartedAtMs = null
                    }
                } else {
                    // Closing again restarts the open-hold timer from zero.
                    releaseStartedAtMs = null
                }
            }
        }

        return result(started, released, velocity)
    }

    /**
     * Passing true keeps the cooldown deadline and requires a release before the next pinch.
     * Passing false returns to OPEN and clears the cooldown, allowing an immediate pinch. Filter
     * and velocity history are cleared either way.
     */
    fun reset(requiresObservedRelease: Boolean = true) {
        state = if (requiresObservedRelease) {
            PinchRecognitionState.WAITING_FOR_RELEASE
        } else {
            PinchRecognitionState.OPEN
        }
        candidateStartedAtMs = null
        releaseStartedAtMs = null
        lastFilterTimestampMs = null
        filteredDistance = null
        previousFilteredDistance = null
        previousVelocityTimestampMs = null
        if (!requiresObservedRelease) nextCommandAllowedAtMs = Long.MIN_VALUE
    }

    /**
     * Has the same effect as reset(true): the cooldown deadline is left as it is.
     */
    private fun enterWaitingForObservedRelease() {
        state = PinchRecognitionState.WAITING_FOR_RELEASE
        candidateStartedAtMs = null
        releaseStartedAtMs = null
        lastFilterTimestampMs = null
        filteredDistance = null
        previousFilteredDistance = null
        previousVelocityTimestampMs = null
    }

    /**
     * Exponential smoothing weighted by elapsed time, with alpha = 1 - e^(-dt/tau). Example: with
     * tau 50 ms and a 50 ms gap, alpha is about 0.63, so a move from 0.40 to 0.20 smooths to about
     * 0.27. The first sample, or one whose timestamp is not later, is taken as-is.
     */
    private fun filterDistance(value: Float, timestampMs: Long): Float {
        val previousTimestamp = lastFilterTimestampMs
        val previousDistance = filteredDistance
        val filtered = if (
            previousTimestamp != null &&
            previousDistance != null &&
            timestampMs > previousTimestamp
        ) {
            // Long gaps are capped, so alpha never exceeds its value for a 100 ms step.
            val elapsed = (timestampMs - previousTimestamp).toFloat()
                .coerceAtMost(MAX_FILTER_GAP_MS)
            val alpha = 1f - exp(-elapsed / profile.pinchSmoothingTimeConstantMs)
            // Clamping keeps the weight within 0..1 even for a non-positive time constant.
            previousDistance + (value - previousDistance) * alpha.coerceIn(0f, 1f)
        } else {
            value
        }
        lastFilterTimestampMs = timestampMs
        filteredDistance = filtered
        return filtered
    }

    /**
     * Positive while the distance shrinks, in normalized units per second and clamped to
     * ±MAX_VELOCITY; example: 0.30 to 0.25 over 20 ms gives 2.5. History is stored before the
     * early return, so the next call always has a baseline.
     */
    private fun calculateClosingVelocity(filtered: Float, timestampMs: Long): Float {
        val previousDistance = previousFilteredDistance
        val previousTimestamp = previousVelocityTimestampMs
        previousFilteredDistance = filtered
        previousVelocityTimestampMs = timestampMs
        if (previousDistance == null || previousTimestamp == null || timestampMs <= previousTimestamp) {
            return 0f
        }
        val elapsedSeconds = ((timestampMs - previousTimestamp) / 1_000f).coerceAtLeast(0.001f)
        return ((previousDistance - filtered) / elapsedSeconds)
            .coerceIn(-MAX_VELOCITY, MAX_VELOCITY)
    }

    /**
     * confidence maps the smoothed distance linearly from the release threshold (0) to the
     * activation threshold (1). anticipation is the larger of that and the share of the confirm
     * time already spent in CANDIDATE; for example, 40 ms into an 80 ms confirm gives at least
     * 0.5.
     */
    private fun result(
        pinchStarted: Boolean,
        pinchReleased: Boolean,
        closingVelocity: Float,
    ): PinchGestureResult {
        val distance = filteredDistance
        val depthConfidence = distance?.let {
            inverseLerp(
                start = profile.pinchReleaseThreshold,
                end = profile.pinchActivationThreshold,
                value = it,
            )
        } ?: 0f
        val temporalConfidence = when {
            state == PinchRecognitionState.PINCHED -> 1f
            state == PinchRecognitionState.RELEASING -> 1f
            state == PinchRecognitionState.CANDIDATE -> {
                val started = candidateStartedAtMs
                // Uses the latest sample time, which update has just stored, as the current time.
                val now = lastFilterTimestampMs ?: started ?: 0L
                val elapsed = started?.let { now - it } ?: 0L
                (elapsed.toFloat() / profile.pinchConfirmMs.coerceAtLeast(1L)).coerceIn(0f, 1f)
            }
            else -> 0f
        }
        return PinchGestureResult(
            state = state,
            pinchActive = state == PinchRecognitionState.PINCHED ||
                state == PinchRecognitionState.RELEASING,
            pinchStarted = pinchStarted,
            pinchReleased = pinchReleased,
            filteredDistanceNormalized = distance,
            closingVelocity = closingVelocity,
            confidence = depthConfidence.coerceIn(0f, 1f),
            anticipation = maxOf(depthConfidence, temporalConfidence).coerceIn(0f, 1f),
        )
    }

    /**
     * Equal endpoints return 0 instead of dividing by zero.
     */
    private fun inverseLerp(start: Float, end: Float, value: Float): Float {
        if (start == end) return 0f
        return ((value - start) / (end - start)).coerceIn(0f, 1f)
    }

    private fun Long.saturatingAdd(other: Long): Long =
        if (this > Long.MAX_VALUE - other) Long.MAX_VALUE else this + other

    private companion object {
        /**
         * Upper bound, in ms, on the gap the smoothing filter uses.
         */
        const val MAX_FILTER_GAP_MS = 100f
        /**
         * Clamp for the closing velocity, in normalized distance units per second.
         */
        const val MAX_VELOCITY = 4f
    }
}
