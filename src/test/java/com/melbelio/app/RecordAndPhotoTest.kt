/*
 * Walks MainViewModel through video recording and photo capture the way the camera layer would.
 * Each user action issues a CaptureCommand that must be consumed by its id, and the camera's
 * RecordingEvents then move the recording phase along: STARTING, ACTIVE, PAUSED, STOPPING,
 * COMPLETED, or back to IDLE. Photo mode instead arms a countdown on the main looper that ends in
 * a pending capture and then a result. The assertions check the phase, the pending command and the
 * user-visible messages after each step.
 */
package com.melbelio.app

import android.net.Uri
import com.melbelio.app.camera.CaptureMode
import com.melbelio.app.camera.RecordingEvent
import com.melbelio.app.recording.CaptureCommand
import com.melbelio.app.recording.RecordingPhase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordAndPhotoTest {
    private val viewModel = readyViewModel()
    private val state get() = viewModel.uiState.value

    /**
     * Sends camera events through the shared test helper with audio on.
     */
    private fun camera(event: RecordingEvent) = deliverRecordingEvent(viewModel, event, withAudio = true)

    /**
     * Consuming by the current command's id clears it; the !! assumes a command is pending.
     */
    private fun consumeCommand() = viewModel.onCaptureCommandConsumed(state.captureCommand!!.id)

    @Test
    fun recordPauseResumeStopAndSave() {
        viewModel.onRecordToggle()
        assertEquals(RecordingPhase.STARTING, state.recording.phase)
        assertTrue(state.captureCommand is CaptureCommand.Start)
        consumeCommand()
        camera(RecordingEvent.Started)
        assertEquals(RecordingPhase.ACTIVE, state.recording.phase)
        assertEquals("Recording", state.lastActionMessage)

        viewModel.onPauseResumeToggle()
        assertTrue(state.captureCommand is CaptureCommand.Pause)
        consumeCommand()
        // Durations are in nanoseconds: 1_000_000_000 is one second.
        camera(RecordingEvent.Paused(1_000_000_000L))
        assertEquals(RecordingPhase.PAUSED, state.recording.phase)
        viewModel.onPauseResumeToggle()
        consumeCommand()
        camera(RecordingEvent.Resumed(1_000_000_000L))
        camera(RecordingEvent.Status(3_000_000_000L, 4096L))
        assertEquals(RecordingPhase.ACTIVE, state.recording.phase)
        // The recorded duration follows the latest Status event, 3 s here.
        assertEquals(3_000_000_000L, state.recording.recordedDurationNanos)

        viewModel.onRecordToggle()
        val stop = state.captureCommand
        assertTrue(stop is CaptureCommand.Stop)
        assertEquals(RecordingPhase.STOPPING, state.recording.phase)
        consumeCommand()
        // While STOPPING, a further toggle issues no new command, which is why the command is null
        // right after the earlier one was consumed.
        viewModel.onRecordToggle()
        assertNull("a second trigger while stopping is refused", state.captureCommand)

        val saved = Uri.parse("content://media/external/video/media/7")
        // Finalized with a null error and a URI completes the take and records that URI as a
        // video.
        camera(RecordingEvent.Finalized(error = null, uri = saved, durationNanos = 4_000_000_000L))
        assertEquals(RecordingPhase.COMPLETED, state.recording.phase)
        assertEquals(saved, state.lastCaptureUri)
        assertTrue(state.lastCaptureIsVideo)
        assertTrue(state.lastActionMessage.startsWith("Video saved to"))
    }

    @Test
    fun cancelledStartGoesBackToIdle() {
        viewModel.onRecordToggle()
        consumeCommand()
        // A cancelled start goes back to IDLE and shows the reason as given.
        camera(RecordingEvent.Cancelled("Recording start cancelled."))
        assertEquals(RecordingPhase.IDLE, state.recording.phase)
        assertEquals("Recording start cancelled.", state.lastActionMessage)
    }

    @Test
    fun terminalErrorEndsTheTakeAndCommandErrorDoesNot() {
        viewModel.onRecordToggle()
        consumeCommand()
        camera(RecordingEvent.Started)
        // A non-terminal error only sets errorMessage and leaves the take ACTIVE.
        camera(RecordingEvent.Error("Failed to pause recording.", terminal = false))
        assertEquals(RecordingPhase.ACTIVE, state.recording.phase)
        assertEquals("Failed to pause recording.", state.errorMessage)
        // With terminal left at its default, the error ends the take as COMPLETED and the message
        // is prefixed with "Recording failed: ".
        camera(RecordingEvent.Error("Encoder died"))
        assertEquals(RecordingPhase.COMPLETED, state.recording.phase)
        assertEquals("Recording failed: Encoder died", state.lastActionMessage)
    }

    @Test
    fun photoTimerCountsDownToACaptureAndItsResult() {
        viewModel.onCaptureModeToggle()
        assertEquals(CaptureMode.PHOTO, state.captureMode)
        // A 3-second timer starts the countdown at 3; after 1 s it reads 2, and after 2 s more it
        // clears and a photo capture is pending.
        viewModel.onPhotoTimerSelected(3)
        viewModel.onRecordToggle()
        assertEquals(3, state.photoCountdownRemaining)
        advance(1_000)
        assertEquals(2, state.photoCountdownRemaining)
        advance(2_000)
        assertNull(state.photoCountdownRemaining)
        assertTrue(state.pendingPhotoCapture)

        // Once the pending capture is consumed, the capture counts as in progress and further
        // triggers are blocked until a result arrives.
        viewModel.onPhotoCaptureConsumed()
        assertTrue(state.photoCaptureInProgress)
        assertFalse(state.canTriggerCapture)
        val photo = Uri.parse("content://media/external/images/media/3")
        viewModel.onPhotoCaptureResult(null, photo)
        assertFalse(state.photoCaptureInProgress)
        assertEquals(photo, state.lastCaptureUri)
        assertFalse(state.lastCaptureIsVideo)
        assertTrue(state.lastActionMessage.startsWith("Photo saved to"))

        // Only the timer values the settings sheet offers (3, 6, 10) are accepted; 4 throws.
        assertThrows(IllegalArgumentException::class.java) { viewModel.onPhotoTimerSelected(4) }
    }
}
