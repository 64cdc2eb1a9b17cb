/*
 * Turns each cursor sample into an interaction snapshot. evaluate smooths the raw position, adds a
 * slight pull toward nearby targets for display, finds the hovered target and runs a small state
 * machine over taps and pinches. The fields persist between calls, so samples must arrive in time
 * order. A tap over a target aimed at steadily fires one activation, after which commands wait for
 * a lockout and for the cursor to rest outside every target.
 */
package com.melbelio.app.ui.interaction

import com.melbelio.app.tracking.CursorPosition
import kotlin.math.hypot

class UiInteractionController(
    private var targets: List<InteractiveTarget>
) {
    /**
     * Kept across tracking loss, so a claim survives until a release is seen.
     */
    private var pinchOwner: PinchOwner = PinchOwner.NONE
    /**
     * Set after tracking loss or an unclaimed pinch; taps are ignored until a sample shows neither
     * pinch nor tap.
     */
    private var awaitingObservedRelease: Boolean = false
    /**
     * Set after an activation; cleared only after the cursor stays off every target for
     * NEUTRAL_EXIT_DWELL_MS without pinching.
     */
    private var commandRequiresTargetExit: Boolean = false
    private var neutralSinceMs: Long? = null
    private var hoveredTargetId: String? = null
    private var hoveredSinceMs: Long? = null
    private var smoothedCursor: CursorPosition? = null
    private var lastSampleMs: Long? = null
    /**
     * Raw position where the current steady aim began.
     */
    private var aimAnchor: CursorPosition? = null
    /**
     * Earliest timestamp for another activation; MIN_VALUE means no lockout yet.
     */
    private var commandBlockedUntilMs: Long = Long.MIN_VALUE

    fun updateTargets(newTargets: List<InteractiveTarget>) {
        targets = newTargets
    }

    fun evaluate(
        cursor: CursorPosition?,
        cursorVelocity: Float?,
        pinchActive: Boolean,
        timestampMs: Long,
        tapTriggered: Boolean = false
    ): InteractionSnapshot {
        val lastSample = lastSampleMs
        // A gap of more than a second (or time going backwards) counts as a tracking interruption
        val tracking = cursor != null && (lastSample == null || timestampMs - lastSample <= 1000L && timestampMs >= lastSample)
        lastSampleMs = timestampMs
        // On loss the pinch is reported as claimed so gestures stay suppressed, and smoothing and
        // hover restart from scratch on the next good sample.
        if (cursor == null || !tracking) {
            awaitingObservedRelease = true
            smoothedCursor = null
            hoveredTargetId = null
            hoveredSinceMs = null
            aimAnchor = null
            neutralSinceMs = null
            return InteractionSnapshot(
                cursor = null,
                hoveredTargetId = null,
                hoverTarget = HoverTarget.NONE,
                activation = null,
                pinchClaimedByTarget = true,
                pinchOwner = pinchOwner
            )
        }

        val smoothed = smooth(cursor, cursorVelocity)
        val magnetic = applyMagnetism(smoothed)
        // Hover uses the smoothed position, not the magnetized one; with overlapping rects the
        // first in list order wins.
        val hovered = targets.firstOrNull { it.rect.contains(smoothed) }
        updateHoverDwell(hovered?.id, timestampMs)
        val anchor = aimAnchor
        // From anchor (0.50, 0.50), a sample at (0.53, 0.53) is about 0.042 away, so the anchor
        // moves and the hover dwell starts over.
        if (anchor == null || hypot(cursor.x - anchor.x, cursor.y - anchor.y) > 0.04f) {
            aimAnchor = cursor
            hoveredSinceMs = if (hovered != null) timestampMs else null
        }

        var activation: TargetActivation? = null

        if (awaitingObservedRelease) {
            // Ending the wait also frees the pinch owner.
            if (!pinchActive && !tapTriggered) {
                awaitingObservedRelease = false
                pinchOwner = PinchOwner.NONE
            }
        } else if (commandRequiresTargetExit) {
            if (hovered == null) {
                // The neutral timer starts on the first off-target sample; off-target from 1000
                // ms, commands unlock at the first pinch-free sample at or after 1650 ms.
                val neutralStartedAt = neutralSinceMs ?: timestampMs.also { neutralSinceMs = it }
                if (timestampMs - neutralStartedAt >= NEUTRAL_EXIT_DWELL_MS && !pinchActive) {
                    commandRequiresTargetExit = false
                    neutralSinceMs = null
                    pinchOwner = PinchOwner.NONE
                }
            } else {
                neutralSinceMs = null
            }
        } else {
            if (tapTriggered && pinchOwner == PinchOwner.NONE) {
                // A tap claims the pinch even when nothing fires: a control pinch over a target, a
                // zoom elsewhere.
                pinchOwner = if (hovered != null) PinchOwner.CONTROL else PinchOwner.ZOOM
                if (
                    hovered != null &&
                    targetHasBeenAimedAt(hovered.id, timestampMs) &&
                    timestampMs >= commandBlockedUntilMs
                ) {
                    activation = TargetActivation(
                        targetId = hovered.id,
                        action = hovered.action,
                        timestampMs = timestampMs
                    )
                    // Requiring a target exit plus the lockout stops one held aim from firing
                    // repeatedly.
                    commandRequiresTargetExit = true
                    neutralSinceMs = null
                    commandBlockedUntilMs = timestampMs + COMMAND_LOCKOUT_MS
                }
            } else if (pinchActive) {
                if (pinchOwner == PinchOwner.NONE) {
                    // A pinch no tap claimed is ignored until released.
                    awaitingObservedRelease = true
                }
            } else if (pinchOwner != PinchOwner.NONE) {
                pinchOwner = PinchOwner.NONE
            }
        }

        val suppressGesture = pinchOwner == PinchOwner.CONTROL || awaitingObservedRelease || commandRequiresTargetExit

        return InteractionSnapshot(
            cursor = magnetic,
            hoveredTargetId = hovered?.id,
            hoverTarget = hovered?.hoverTarget ?: HoverTarget.NONE,
            activation = activation,
            pinchClaimedByTarget = suppressGesture,
            pinchOwner = pinchOwner
        )
    }

    /**
     * The dwell clock restarts only when the hovered id changes; entering a target cancels any
     * neutral timer.
     */
    private fun updateHoverDwell(targetId: String?, timestampMs: Long) {
        if (targetId == hoveredTargetId) return
        hoveredTargetId = targetId
        hoveredSinceMs = if (targetId != null) timestampMs else null
        if (targetId != null) neutralSinceMs = null
    }

    /**
     * Hovered since 1000 ms, a tap at 1400 ms fails and one at 1450 ms passes.
     */
    private fun targetHasBeenAimedAt(targetId: String, timestampMs: Long): Boolean {
        if (hoveredTargetId != targetId) return false
        val hoveredSince = hoveredSinceMs ?: return false
        return timestampMs - hoveredSince >= CONTROL_AIM_DWELL_MS
    }

    /**
     * Alpha weights the previous position: speed 0 gives 0.38 (62% new sample), speed 0.025 gives
     * 0.29, and 0.05 or more gives 0.2, so fast motion follows the raw cursor more closely.
     */
    private fun smooth(cursor: CursorPosition, cursorVelocity: Float?): CursorPosition {
        val previous = smoothedCursor
        if (previous == null) {
            smoothedCursor = cursor
            return cursor
        }

        val normalizedVelocity = ((cursorVelocity ?: 0f) / 0.05f).coerceIn(0f, 1f)
        val adaptiveAlpha = (0.2f + (1f - normalizedVelocity) * 0.18f).coerceIn(0.2f, 0.42f)
        val next = CursorPosition(
            x = previous.x * adaptiveAlpha + cursor.x * (1f - adaptiveAlpha),
            y = previous.y * adaptiveAlpha + cursor.y * (1f - adaptiveAlpha)
        )
        smoothedCursor = next
        return next
    }

    /**
     * Strength falls linearly from 0.08 inside or on the nearest rect to 0 at distance 0.05;
     * inside a target centred at x 0.5, x 0.4 becomes 0.408. With no targets the cursor is
     * unchanged.
     */
    private fun applyMagnetism(cursor: CursorPosition): CursorPosition {
        val target = targets.minByOrNull { distanceToRect(cursor, it.rect) } ?: return cursor
        val distance = distanceToRect(cursor, target.rect)
        if (distance >= 0.05f) return cursor

        val strength = (1f - (distance / 0.05f)) * 0.08f
        val centerX = (target.rect.left + target.rect.right) / 2f
        val centerY = (target.rect.top + target.rect.bottom) / 2f
        return CursorPosition(
            x = cursor.x + (centerX - cursor.x) * strength,
            y = cursor.y + (centerY - cursor.y) * strength
        )
    }

    /**
     * Zero inside or on the rect; from (0.1, 0.1) to a rect with left 0.2 and top 0.3 the gaps are
     * 0.1 and 0.2, giving about 0.224.
     */
    private fun distanceToRect(cursor: CursorPosition, rect: NormalizedRect): Float {
        val dx = when {
            cursor.x < rect.left -> rect.left - cursor.x
            cursor.x > rect.right -> cursor.x - rect.right
            else -> 0f
        }
        val dy = when {
            cursor.y < rect.top -> rect.top - cursor.y
            cursor.y > rect.bottom -> cursor.y - rect.bottom
            else -> 0f
        }
        return hypot(dx, dy)
    }

    private companion object {
        const val COMMAND_LOCKOUT_MS = 1_250L
        const val CONTROL_AIM_DWELL_MS = 450L
        const val NEUTRAL_EXIT_DWELL_MS = 650L
    }
}
