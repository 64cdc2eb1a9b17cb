/*
 * Holds one immutable snapshot of hand tracking: timing, image size, hands, an optional cursor and
 * its velocity, and pinch, tap, tracking-loss and toggle state.
 */
package com.melbelio.app.tracking

import com.melbelio.app.gesture.PinchRecognitionState

/**
 * Data-class equality compares all seventeen properties.
 */
data class HandTrackingFrame(
    val timestampMs: Long,
    val inferenceTimeMs: Long,
    val imageWidth: Int,
    val imageHeight: Int,
    val hands: List<TrackedHand>,
    val cursor: CursorPosition?,
    val cursorVelocity: Float?,
    val pinchActive: Boolean,
    val pinchDistanceNormalized: Float?,
    val pinchConfidence: Float,
    val pinchAnticipation: Float,
    val pinchRecognitionState: PinchRecognitionState,
    val pinchReleased: Boolean,
    val tapTriggered: Boolean,
    val tapTimestampMs: Long?,
    val trackingLost: Boolean,
    val airGestureToggleTriggered: Boolean
)
