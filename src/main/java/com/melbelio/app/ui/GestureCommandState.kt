/*
 * Names four gesture-command states, including intermediate locking and re-enabling states.
 */
package com.melbelio.app.ui

enum class GestureCommandState {
    GESTURES_ENABLED,
    GESTURES_LOCKING,
    GESTURES_LOCKED,
    GESTURES_REENABLING,
}
