/*
 * Hover categories for on-screen controls, with NONE standing for no control.
 */
package com.melbelio.app.ui.interaction

enum class HoverTarget {
    TELEPROMPTER,
    RECORD,
    PAUSE_RESUME,
    GESTURE_LOCK,
    SETTINGS,
    EDIT_SCRIPT,
    NONE,
}
