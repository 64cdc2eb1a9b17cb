package com.melbelio.app.gesture

/**
 * Pinch and zoom tuning for each sensitivity. Distances are pinch gaps divided by hand size, as
 * HandTracker normalizes them: a tight pinch is about 0.26, an open hand well above 0.5.
 */
object GestureSettings {
    val defaultSensitivity = GestureSensitivity.MEDIUM

    data class Profile(
        /** A filtered distance at or below this starts a pinch candidate. */
        val pinchActivationThreshold: Float,
        /** Above the activation threshold, so the hand must clearly open to release. */
        val pinchReleaseThreshold: Float,
        val pinchConfirmMs: Long,
        val releaseConfirmMs: Long,
        val commandCooldownMs: Long,
        val pinchSmoothingTimeConstantMs: Float,
        /** Vertical cursor travel that sweeps the whole zoom range. */
        val zoomFullRangeTravel: Float,
    )

    private val low = Profile(
        pinchActivationThreshold = 0.28f,
        pinchReleaseThreshold = 0.40f,
        pinchConfirmMs = 90L,
        releaseConfirmMs = 110L,
        commandCooldownMs = 450L,
        pinchSmoothingTimeConstantMs = 50f,
        zoomFullRangeTravel = 0.48f,
    )
    private val medium = Profile(
        pinchActivationThreshold = 0.31f,
        pinchReleaseThreshold = 0.43f,
        pinchConfirmMs = 60L,
        releaseConfirmMs = 80L,
        commandCooldownMs = 350L,
        pinchSmoothingTimeConstantMs = 50f,
        zoomFullRangeTravel = 0.4f,
    )
    private val high = Profile(
        pinchActivationThreshold = 0.34f,
        pinchReleaseThreshold = 0.46f,
        pinchConfirmMs = 40L,
        releaseConfirmMs = 60L,
        commandCooldownMs = 250L,
        pinchSmoothingTimeConstantMs = 50f,
        zoomFullRangeTravel = 0.32f,
    )

    fun profile(sensitivity: GestureSensitivity): Profile = when (sensitivity) {
        GestureSensitivity.LOW -> low
        GestureSensitivity.MEDIUM -> medium
        GestureSensitivity.HIGH -> high
    }
}
