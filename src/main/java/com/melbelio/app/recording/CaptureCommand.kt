/*
 * Commands to start, pause, resume or stop a capture, each carrying a Long id.
 */
package com.melbelio.app.recording

sealed interface CaptureCommand {
    val id: Long

    data class Start(override val id: Long) : CaptureCommand
    data class Pause(override val id: Long) : CaptureCommand
    data class Resume(override val id: Long) : CaptureCommand
    data class Stop(override val id: Long) : CaptureCommand
}
