/*
 * Recording lifecycle and reset signals handled by the playback controller's onEvent.
 */
package com.melbelio.app.ui.script

enum class TeleprompterPlaybackEvent {
    RECORDING_ACTIVE,
    RECORDING_PAUSED,
    RECORDING_RESUMED,
    RECORDING_STOPPING,
    RECORDING_COMPLETED,
    RESET_REQUESTED,
}
