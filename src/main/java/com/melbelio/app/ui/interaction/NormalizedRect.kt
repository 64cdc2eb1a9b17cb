/*
 * Axis-aligned rectangle whose width and height must be positive at construction; containment
 * includes the edges, so a cursor exactly on a border counts as inside.
 */
package com.melbelio.app.ui.interaction

import com.melbelio.app.tracking.CursorPosition

data class NormalizedRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
) {
    init {
        require(left < right) { "left must be less than right" }
        require(top < bottom) { "top must be less than bottom" }
    }

    val width: Float get() = right - left
    val height: Float get() = bottom - top

    fun contains(cursor: CursorPosition): Boolean {
        return cursor.x in left..right && cursor.y in top..bottom
    }
}
