// Stand-in for MediaPipe's NormalizedLandmark: a point in normalized image coordinates.
package com.google.mediapipe.tasks.components.containers

/**
 * Lacks MediaPipe's visibility() and presence().
 */
class NormalizedLandmark private constructor(
    private val x: Float,
    private val y: Float,
    private val z: Float,
) {
    fun x() = x

    fun y() = y

    fun z() = z

    companion object {
        fun create(x: Float, y: Float, z: Float) = NormalizedLandmark(x, y, z)
    }
}
