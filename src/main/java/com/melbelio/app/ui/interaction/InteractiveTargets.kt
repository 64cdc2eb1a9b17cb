/*
 * Defines fixed layouts of on-screen controls as rectangles in fractions of the screen, and picks
 * which set is live from the overlay mode and whether recording controls are shown. The bottom
 * dock is in every set; script mode adds an edit control, while recording controls replace that
 * with a pause and gesture-lock row.
 */
package com.melbelio.app.ui.interaction

import com.melbelio.app.ui.OverlayMode

/**
 * Three bottom-row slots separated by 0.01 gaps; Record is widest and starts slightly higher, at
 * 0.75.
 */
private val sharedDockTargets = listOf(
    InteractiveTarget(
        id = "dock_script",
        title = "Teleprompter",
        rect = NormalizedRect(left = 0f, top = 0.76f, right = 0.27f, bottom = 1f),
        action = TargetAction.TOGGLE_TELEPROMPTER,
        hoverTarget = HoverTarget.TELEPROMPTER,
    ),
    InteractiveTarget(
        id = "dock_record",
        title = "Record",
        rect = NormalizedRect(left = 0.28f, top = 0.75f, right = 0.72f, bottom = 1f),
        action = TargetAction.TOGGLE_RECORD,
        hoverTarget = HoverTarget.RECORD,
    ),
    InteractiveTarget(
        id = "dock_settings",
        title = "Settings",
        rect = NormalizedRect(left = 0.73f, top = 0.76f, right = 1f, bottom = 1f),
        action = TargetAction.OPEN_SETTINGS,
        hoverTarget = HoverTarget.SETTINGS,
    ),
)

private val scriptTargets = sharedDockTargets + InteractiveTarget(
    id = "edit_script",
    title = "Edit script",
    rect = NormalizedRect(left = 0.60f, top = 0.08f, right = 0.95f, bottom = 0.14f),
    action = TargetAction.EDIT_SCRIPT,
    hoverTarget = HoverTarget.EDIT_SCRIPT,
)

/**
 * Side-by-side row near the top; it overlaps the edit_script area, but the two never share a list.
 */
private val recordingSafetyTargets = listOf(
    InteractiveTarget(
        id = "recording_pause_resume",
        title = "Pause or resume recording",
        rect = NormalizedRect(left = 0.22f, top = 0.08f, right = 0.48f, bottom = 0.19f),
        action = TargetAction.TOGGLE_PAUSE_RESUME,
        hoverTarget = HoverTarget.PAUSE_RESUME,
    ),
    InteractiveTarget(
        id = "recording_gesture_lock",
        title = "Gesture Lock",
        rect = NormalizedRect(left = 0.49f, top = 0.08f, right = 0.92f, bottom = 0.19f),
        action = TargetAction.LOCK_GESTURES,
        hoverTarget = HoverTarget.GESTURE_LOCK,
    ),
)

internal fun targetsFor(mode: OverlayMode): List<InteractiveTarget> = when (mode) {
    OverlayMode.RECORD -> sharedDockTargets
    OverlayMode.SCRIPT -> scriptTargets
}

internal fun targetsFor(
    mode: OverlayMode,
    recordingControls: Boolean,
): List<InteractiveTarget> = if (recordingControls) {
    // Mode is ignored here: SCRIPT with recording controls yields five targets, without
    // edit_script.
    sharedDockTargets + recordingSafetyTargets
} else {
    targetsFor(mode)
}
