/*
 * Maps a stream of preview brightness samples to an exposure compensation index that moves one
 * step at a time. Call reset first to place the index at the default, clamped to the camera's
 * range. Each onLuma call smooths the brightness, counts runs of dark or bright samples, and after
 * the update interval may step the index. It returns the new index, or null when nothing changes.
 */
package com.melbelio.app.camera

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

class PreviewExposureController(
    private val updateIntervalMs: Long = 900L,
    private val defaultCompensationIndex: Int = 1
) {
    private var currentIndex = 0
    private var smoothedLuma: Float? = null
    private var lastUpdateAtMs: Long? = null

    private var consecutiveDarkSamples = 0
    private var consecutiveBrightSamples = 0

    fun reset(minimumIndex: Int, maximumIndex: Int): Int {
        currentIndex = defaultCompensationIndex.coerceIn(minimumIndex, maximumIndex)
        lastUpdateAtMs = null
        smoothedLuma = null
        consecutiveDarkSamples = 0
        consecutiveBrightSamples = 0
        return currentIndex
    }

    fun onLuma(
        luma: Float,
        timestampMs: Long,
        minimumIndex: Int,
        maximumIndex: Int
    ): Int? {
        // A range with only one value, or none, returns null before any smoothing or counting
        // state is touched.
        if (minimumIndex >= maximumIndex) return null

        val boundedLuma = luma.coerceIn(0f, 1f)
        // Exponential smoothing of the preview brightness
        smoothedLuma = smoothedLuma?.let { previous ->
            (previous * 0.72f) + (boundedLuma * 0.28f)
        } ?: boundedLuma

        when {
            smoothedLuma!! < DARK_PREVIEW_LUMA -> {
                consecutiveDarkSamples += 1
                consecutiveBrightSamples = 0
            }
            smoothedLuma!! > BRIGHT_PREVIEW_LUMA -> {
                consecutiveBrightSamples += 1
                consecutiveDarkSamples = 0
            }
            else -> {
                consecutiveDarkSamples = 0
                consecutiveBrightSamples = 0
            }
        }

        // Throttled samples still update the smoothing and the run counters above.
        val lastUpdate = lastUpdateAtMs
        if (lastUpdate != null && timestampMs - lastUpdate < updateIntervalMs) {
            return null
        }

        // The interval restarts even when no step follows.
        lastUpdateAtMs = timestampMs

        val preferredIndex = defaultCompensationIndex.coerceIn(minimumIndex, maximumIndex)

        // Bright scenes never step below the preferred (default) compensation
        val candidate = when {
            consecutiveDarkSamples >= REQUIRED_STABLE_SAMPLES -> {
                (currentIndex + 1).coerceAtMost(maximumIndex)
            }
            // Example: with a preferred index of 1, index 2 steps to 1, while index 1 stays at 1
            // and the call returns null.
            consecutiveBrightSamples >= REQUIRED_STABLE_SAMPLES -> {
                (currentIndex - 1).coerceAtLeast(preferredIndex)
            }
            else -> {
                currentIndex
            }
        }

        return if (candidate == currentIndex) {
            null
        } else {
            currentIndex = candidate
            // After a step, another three qualifying samples are needed before the next one.
            consecutiveDarkSamples = 0
            consecutiveBrightSamples = 0
            candidate
        }
    }

    private companion object {
        const val DARK_PREVIEW_LUMA = 0.24f
        const val BRIGHT_PREVIEW_LUMA = 0.76f
        const val REQUIRED_STABLE_SAMPLES = 3
    }
}
