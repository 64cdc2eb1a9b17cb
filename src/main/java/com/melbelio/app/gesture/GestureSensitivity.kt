package com.melbelio.app.gesture

/**
 * How readily a pinch is taken as a command; persisted by name.
 */
enum class GestureSensitivity(val label: String) {
    LOW("Low"),
    MEDIUM("Medium"),
    HIGH("High");

    companion object {
        /**
         * Null or a name no entry has gives the default.
         */
        fun fromPersistedName(name: String?): GestureSensitivity =
            entries.firstOrNull { it.name == name } ?: GestureSettings.defaultSensitivity
    }
}
