/*
 * Recording lifecycle events: start, pause and resume with elapsed nanoseconds, periodic status
 * with bytes written, then finalization, cancellation or error.
 */
package com.melbelio.app.camera

import android.net.Uri

sealed class RecordingEvent {
    data object Started : RecordingEvent()
    data class Paused(val durationNanos: Long) : RecordingEvent()
    data class Resumed(val durationNanos: Long) : RecordingEvent()
    /**
     * Only error and uri are required; durationNanos falls back to 0 and warning to null when
     * omitted.
     */
    data class Finalized(
        val error: String?,
        val uri: Uri?,
        val durationNanos: Long = 0L,
        val warning: String? = null
    ) : RecordingEvent()
    data class Status(val durationNanos: Long, val bytesRecorded: Long) : RecordingEvent()
    data class Cancelled(val message: String) : RecordingEvent()
    /**
     * terminal defaults to true, so a non-terminal error must pass false explicitly.
     */
    data class Error(val message: String, val terminal: Boolean = true) : RecordingEvent()
}
