/*
 * Immutable landmark point carrying its index with x and y coordinates.
 */
package com.melbelio.app.tracking

data class NormalizedLandmarkPoint(
    val index: Int,
    val x: Float,
    val y: Float
)
