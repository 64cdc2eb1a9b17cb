/*
 * Snapshot returned by each recognizer update, holding the state, one-shot start and release
 * flags, and smoothed distance, speed and confidence values.
 */
package com.melbelio.app.gesture

data class PinchGestureResult(
    val state: PinchRecognitionState,
    val pinchActive: Boolean,
    val pinchStarted: Boolean,
    val pinchReleased: Boolean,
    val filteredDistanceNormalized: Float?,
    val closingVelocity: Float,
    val confidence: Float,
    val anticipation: Float,
)
