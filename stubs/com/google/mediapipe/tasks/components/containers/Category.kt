// Stand-in for MediaPipe's Category: a label with its score.
package com.google.mediapipe.tasks.components.containers

/**
 * Lacks MediaPipe's index() and displayName().
 */
class Category private constructor(
    private val score: Float,
    private val categoryName: String,
) {
    fun score() = score

    fun categoryName() = categoryName

    companion object {
        fun create(score: Float, categoryName: String) = Category(score, categoryName)
    }
}
