/*
 * Lifecycle phases of a recording session, from idle through completion.
 */
package com.melbelio.app.recording

enum class RecordingPhase {
    IDLE,
    STARTING,
    ACTIVE,
    PAUSED,
    STOPPING,
    COMPLETED
}
