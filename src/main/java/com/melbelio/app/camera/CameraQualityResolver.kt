/*
 * Orders the video qualities to try when binding: a supported explicit preference first, then
 * supported ones in the order 1080p, 720p, 2160p, 480p, then any remaining, with no duplicates.
 * The recommendation is the first AUTO candidate, or 720p when nothing is supported.
 */
package com.melbelio.app.camera

internal object CameraQualityResolver {
    fun candidates(
        preference: VideoQualityPreference,
        supported: Set<VideoQuality>
    ): List<VideoQuality> {
        if (supported.isEmpty()) return emptyList()

        val automaticOrder = listOf(
            VideoQuality.FHD_1080,
            VideoQuality.HD_720,
            VideoQuality.UHD_2160,
            VideoQuality.SD_480
        ).filter { it in supported }

        val requested = preference.toVideoQuality()
        // e.g. a UHD_2160 preference with {720, 2160} yields [2160, 720]; with only {720} the
        // preference is dropped and the result is [720].
        return buildList {
            requested?.takeIf { it in supported }?.let { add(it) }
            automaticOrder.forEach { candidate ->
                if (candidate !in this) add(candidate)
            }
            supported.forEach { candidate ->
                if (candidate !in this) add(candidate)
            }
        }
    }

    fun recommended(supported: Set<VideoQuality>): VideoQuality =
        candidates(VideoQualityPreference.AUTO, supported).firstOrNull() ?: VideoQuality.HD_720

    private fun VideoQualityPreference.toVideoQuality(): VideoQuality? = when (this) {
        VideoQualityPreference.AUTO -> null
        VideoQualityPreference.HD_720 -> VideoQuality.HD_720
        VideoQualityPreference.FHD_1080 -> VideoQuality.FHD_1080
        VideoQualityPreference.UHD_2160 -> VideoQuality.UHD_2160
    }
}
