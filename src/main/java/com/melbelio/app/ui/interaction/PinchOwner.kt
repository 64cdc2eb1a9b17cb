/*
 * Which consumer a pinch belongs to: none, a target control, or zoom.
 */
package com.melbelio.app.ui.interaction

enum class PinchOwner {
    NONE,
    CONTROL,
    ZOOM
}
