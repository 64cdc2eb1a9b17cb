package com.melbelio.app.tracking

/**
 * A point in normalized frame coordinates, 0..1 on each axis.
 */
data class CursorPosition(
    val x: Float,
    val y: Float
)
