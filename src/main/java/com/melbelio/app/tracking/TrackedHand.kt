/*
 * Immutable record of one hand: its index, handedness label and landmark points.
 */
package com.melbelio.app.tracking

data class TrackedHand(
    val index: Int,
    val handedness: String,
    val landmarks: List<NormalizedLandmarkPoint>
)
