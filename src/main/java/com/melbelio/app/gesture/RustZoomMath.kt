/*
 * Advances a zoom level kept as a natural-log ratio toward a target set by vertical finger travel
 * from an anchor point. The native path receives the same inputs plus the dead zone, a 120 ms time
 * constant and a 100 ms frame cap, the constants kotlinAdvance uses itself. A non-finite result
 * falls back to the previous value, then to zero.
 */
package com.melbelio.app.gesture

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln

/** Uses the native zoom math when the library loads, otherwise a Kotlin fallback. */
object RustZoomMath {
    /**
     * Evaluated once, on first access. A missing library, a link failure, a refused load or an ABI
     * version other than 1 all select the Kotlin path.
     */
    val available: Boolean = try {
        System.loadLibrary("airtake_core")
        RustZoomBridge.abiVersion() == 1
    } catch (error: LinkageError) {
        false
    } catch (error: SecurityException) {
        false
    }

    fun advance(
        anchorY: Float,
        cursorY: Float,
        anchorLog: Float,
        previousLog: Float,
        maximum: Float,
        travel: Float,
        elapsedMs: Long,
    ): Float = if (available) {
        RustZoomBridge.advanceLogRatio(
            anchorY,
            cursorY,
            anchorLog,
            previousLog,
            maximum,
            travel,
            elapsedMs,
            ZoomGestureController.VERTICAL_DEAD_ZONE,
            120f,
            100L,
        )
    } else {
        kotlinAdvance(
            anchorY,
            cursorY,
            anchorLog,
            previousLog,
            maximum,
            travel,
            elapsedMs,
        )
    }.takeIf(Float::isFinite) ?: previousLog.takeIf(Float::isFinite) ?: 0f

    /**
     * Moving up from the anchor (smaller cursorY) zooms in. Movement inside the dead zone is
     * ignored, and the rest is scaled so that travel minus the dead zone spans the full log range
     * 0 to ln(maximum). Example: with anchorLog 0, maximum e², travel 0.5, a 0.05 dead zone and a
     * 0.275 upward move, the target is 1.0, and a 100 ms step from 0 reaches about 0.57.
     */
    internal fun kotlinAdvance(
        anchorY: Float,
        cursorY: Float,
        anchorLog: Float,
        previousLog: Float,
        maximum: Float,
        travel: Float,
        elapsedMs: Long,
    ): Float {
        val deadZone = ZoomGestureController.VERTICAL_DEAD_ZONE
        val movement = anchorY - cursorY
        val effectiveMovement = if (abs(movement) <= deadZone) 0f else
            kotlin.math.sign(movement) * (abs(movement) - deadZone)
        val span = ln(maximum.coerceAtLeast(1f))
        // The divisor is floored at 0.05, so a travel at or below the dead zone cannot divide by
        // zero or reverse direction.
        val target = (anchorLog + effectiveMovement / (travel - deadZone)
            .coerceAtLeast(0.05f) * span).coerceIn(0f, span)
        // Frame time is capped at 100 ms, so one step covers at most about 57% of the distance to
        // the target.
        val alpha = 1f - exp(-elapsedMs.coerceIn(0L, 100L).toFloat() / 120f)
        // The previous value is clamped into range first, so a reduced maximum pulls it back
        // inside.
        val current = previousLog.coerceIn(0f, span)
        return (current + (target - current) * alpha).coerceIn(0f, span)
    }
}
