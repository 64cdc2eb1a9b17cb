/*
 * Immutable snapshot of a recording session holding its phase, take id, duration in nanoseconds,
 * output Uri and error message, with flags derived from the phase.
 */
package com.melbelio.app.recording

import android.net.Uri

data class RecordingSessionState(
    val phase: RecordingPhase = RecordingPhase.IDLE,
    val takeId: Long = 0L,
    val recordedDurationNanos: Long = 0L,
    val outputUri: Uri? = null,
    val errorMessage: String? = null
) {
    /**
     * True for every phase except IDLE and COMPLETED; the state machine applies Status,
     * StopRequested and Finalized only while this holds.
     */
    val isCaptureInProgress: Boolean
        get() = phase == RecordingPhase.STARTING || phase == RecordingPhase.ACTIVE ||
            phase == RecordingPhase.PAUSED || phase == RecordingPhase.STOPPING

    val canPause: Boolean
        get() = phase == RecordingPhase.ACTIVE

    val canResume: Boolean
        get() = phase == RecordingPhase.PAUSED

    val teleprompterShouldAdvance: Boolean
        get() = phase == RecordingPhase.ACTIVE
}
