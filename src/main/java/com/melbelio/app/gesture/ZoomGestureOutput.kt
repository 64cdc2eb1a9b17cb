/*
 * Result of one update: the zoom ratio to apply and the gesture phase.
 */
package com.melbelio.app.gesture

data class ZoomGestureOutput(
    val targetRatio: Float,
    val state: ZoomGestureState,
)
