package com.melbelio.app.camera

import androidx.camera.core.ImageProxy
import androidx.camera.video.Quality

/**
 * Samples a 12×8 grid of interior points, skipping the edges. Returns 0.5 when there is no plane
 * or no readable sample.
 */
internal fun ImageProxy.sampleLuma(): Float {
    val plane = planes.firstOrNull() ?: return 0.5f
    val buffer = plane.buffer
    val centerWeightedSamples = mutableListOf<Float>()

    for (gridY in 1..12) {
        // With height 480, rows fall at 36, 73, 110 and so on.
        val y = (height * gridY / 13).coerceIn(0, height - 1)
        for (gridX in 1..8) {
            val x = (width * gridX / 9).coerceIn(0, width - 1)
            val index = y * plane.rowStride + x * plane.pixelStride
            // Three consecutive bytes are read as R, G and B with Rec. 709 weights. Points whose
            // bytes run past the buffer limit are skipped.
            if (index + 2 >= buffer.limit()) continue
            val r = buffer.get(index).toInt() and 0xff
            val g = buffer.get(index + 1).toInt() and 0xff
            val b = buffer.get(index + 2).toInt() and 0xff
            centerWeightedSamples += (0.2126f * r + 0.7152f * g + 0.0722f * b) / 255f
        }
    }

    if (centerWeightedSamples.isEmpty()) return 0.5f

    // Trim saturated/dark outliers so a single bright background area or a small dark object does
    // not dominate the global metering average.
    centerWeightedSamples.sort()
    // With 96 samples, 19 are trimmed from each end and the middle 58 are averaged. The second
    // bound keeps at least one sample.
    val trim = minOf(centerWeightedSamples.size / 5, (centerWeightedSamples.size - 1) / 2)
    val retained = centerWeightedSamples.subList(trim, centerWeightedSamples.size - trim)
    return retained.sum() / retained.size
}

/**
 * Any other CameraX quality maps to null.
 */
internal fun Quality.toAppQuality(): VideoQuality? = when (this) {
    Quality.SD -> VideoQuality.SD_480
    Quality.HD -> VideoQuality.HD_720
    Quality.FHD -> VideoQuality.FHD_1080
    Quality.UHD -> VideoQuality.UHD_2160
    else -> null
}

internal fun VideoQuality.toCameraXQuality(): Quality = when (this) {
    VideoQuality.SD_480 -> Quality.SD
    VideoQuality.HD_720 -> Quality.HD
    VideoQuality.FHD_1080 -> Quality.FHD
    VideoQuality.UHD_2160 -> Quality.UHD
}
