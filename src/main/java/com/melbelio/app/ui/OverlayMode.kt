package com.melbelio.app.ui

/**
 * Picks the target set; SCRIPT adds the edit-script button.
 */
internal enum class OverlayMode {
    RECORD,
    SCRIPT,
}
