package com.melbelio.app.camera

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Keeps zoom requests bounded by both time and ratio movement.
 *
 * A request arriving too soon after the last applied one stays pending until
 * a later [flush]; a request too close to the last applied ratio is dropped.
 */
class ZoomRequestLimiter(
    private val minimumIntervalMs: Long = 33L,
    private val minimumRatioDelta: Float = 0.02f
) {
    private var lastAppliedAtMs: Long? = null
    private var lastAppliedRatio: Float? = null
    private var pendingRatio: Float? = null

    fun offer(requestedRatio: Float, maximumRatio: Float, timestampMs: Long): Float? {
        // The maximum is raised to at least 1 before clamping, so a maximum of 0.5 still yields
        // ratio 1 rather than an invalid range.
        pendingRatio = requestedRatio.coerceIn(1f, maximumRatio.coerceAtLeast(1f))
        return flush(timestampMs)
    }

    fun flush(timestampMs: Long): Float? {
        val ratio = pendingRatio ?: return null
        val lastTime = lastAppliedAtMs
        val lastRatio = lastAppliedRatio

        // Too soon: the pending ratio is kept for a later flush. With 33 ms, last applied at 100
        // and now 120, this returns null.
        if (lastTime != null && timestampMs - lastTime < minimumIntervalMs) return null
        // Moves under 0.02 are discarded outright, and the last applied time is left unchanged.
        if (lastRatio != null && kotlin.math.abs(ratio - lastRatio) < minimumRatioDelta) {
            pendingRatio = null
            return null
        }

        lastAppliedAtMs = timestampMs
        lastAppliedRatio = ratio
        pendingRatio = null
        return ratio
    }

    /**
     * Afterwards the next offer applies at once, with no interval or delta check.
     */
    fun reset() {
        lastAppliedAtMs = null
        lastAppliedRatio = null
        pendingRatio = null
    }
}
