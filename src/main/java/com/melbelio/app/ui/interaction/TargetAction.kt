/*
 * Commands a target can carry, reported when that target is activated.
 */
package com.melbelio.app.ui.interaction

enum class TargetAction {
    TOGGLE_TELEPROMPTER,
    TOGGLE_RECORD,
    TOGGLE_PAUSE_RESUME,
    LOCK_GESTURES,
    OPEN_SETTINGS,
    EDIT_SCRIPT
}
