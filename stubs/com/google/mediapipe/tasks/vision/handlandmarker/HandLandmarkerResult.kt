// Stand-in for MediaPipe's HandLandmarkerResult.
package com.google.mediapipe.tasks.vision.handlandmarker

import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark

/**
 * Lacks MediaPipe's worldLandmarks().
 */
class HandLandmarkerResult internal constructor(
    private val timestampMs: Long,
    private val landmarks: List<List<NormalizedLandmark>>,
    private val handedness: List<List<Category>>,
) {
    fun timestampMs() = timestampMs

    fun landmarks() = landmarks

    fun handedness() = handedness
}
