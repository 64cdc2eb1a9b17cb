// Stand-in for MediaPipe's ImageSegmenterResult.
package com.google.mediapipe.tasks.vision.imagesegmenter

import com.google.mediapipe.framework.image.MPImage
import java.util.Optional

/**
 * Unlike MediaPipe's ImageSegmenterResult, this stub keeps no timestamp.
 */
class ImageSegmenterResult internal constructor(
    private val categoryMask: Optional<MPImage>,
    private val confidenceMasks: Optional<List<MPImage>>,
) {
    fun categoryMask() = categoryMask

    fun confidenceMasks() = confidenceMasks
}
