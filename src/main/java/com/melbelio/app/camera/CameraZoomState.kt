/*
 * Current and maximum zoom ratios reported to the session's listener.
 */
package com.melbelio.app.camera

data class CameraZoomState(
    val zoomRatio: Float,
    val maximumZoomRatio: Float
)
