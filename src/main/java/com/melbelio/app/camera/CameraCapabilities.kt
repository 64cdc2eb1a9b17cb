/*
 * Holds camera limits and choices; the defaults give a front lens, 1x maximum zoom, empty quality
 * and lens sets, and no resolved quality.
 */
package com.melbelio.app.camera

data class CameraCapabilities(
    val maximumZoomRatio: Float = 1f,
    val supportedVideoQualities: Set<VideoQuality> = emptySet(),
    val recommendedVideoQuality: VideoQuality = VideoQuality.HD_720,
    val resolvedVideoQuality: VideoQuality? = null,
    val availableCameraLenses: Set<CameraLens> = emptySet(),
    val activeCameraLens: CameraLens = CameraLens.FRONT
)
