package com.melbelio.app.ui.overlay

/**
 * Private, so these values are visible only within this file.
 */
private enum class DockIcon {
    SCRIPT,
    SETTINGS
}
