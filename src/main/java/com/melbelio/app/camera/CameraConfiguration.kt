/*
 * Holds the requested camera setup; the defaults ask for automatic quality, video capture and the
 * front lens.
 */
package com.melbelio.app.camera

data class CameraConfiguration(
    val videoQualityPreference: VideoQualityPreference = VideoQualityPreference.AUTO,
    val captureMode: CaptureMode = CaptureMode.VIDEO,
    val cameraLens: CameraLens = CameraLens.FRONT
)
