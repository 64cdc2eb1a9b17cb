/*
 * Events fed to RecordingStateMachine.reduce; durations are in nanoseconds, and Finalized also
 * carries an output Uri and an error message, either of which may be null.
 */
package com.melbelio.app.recording

import android.net.Uri

sealed interface RecordingTransition {
    data object Started : RecordingTransition
    data class Paused(val durationNanos: Long) : RecordingTransition
    data class Resumed(val durationNanos: Long) : RecordingTransition
    data class Status(val durationNanos: Long) : RecordingTransition
    data object StopRequested : RecordingTransition
    data class Finalized(
        val durationNanos: Long,
        val outputUri: Uri?,
        val errorMessage: String?
    ) : RecordingTransition
}
