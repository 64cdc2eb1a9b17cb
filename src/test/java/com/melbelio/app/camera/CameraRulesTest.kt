/*
 * Tests camera rule classes without Robolectric. Every call takes an explicit timestamp and
 * returns a result, so behaviour is checked by stepping time by hand. CameraExposureCoordinator
 * returns lists of 3A commands for the caller to apply, and ZoomRequestLimiter decides which
 * ratios reach the camera. CameraQualityResolver orders video qualities,
 * RecordingStateMachine.reduce maps a state and a transition to a new state, and
 * MainUiState.afterCameraBackgrounded rewrites UI state when the camera closes.
 */
package com.melbelio.app.camera

import com.melbelio.app.recording.CaptureCommand
import com.melbelio.app.recording.RecordingPhase
import com.melbelio.app.recording.RecordingSessionState
import com.melbelio.app.recording.RecordingStateMachine
import com.melbelio.app.recording.RecordingTransition
import com.melbelio.app.ui.MainUiState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CameraRulesTest {
    @Test
    fun exposureWaitsForSettlingAtMostTheTimeoutThenLocks() {
        val coordinator = CameraExposureCoordinator()
        assertEquals(
            listOf(CameraExposureCommand.UNLOCK_3A, CameraExposureCommand.START_METERING),
            coordinator.reset(timestampMs = 0L, meteringAvailable = true).commands,
        )
        // The remaining wait of 1,000 ms at 500 puts the deadline at 1,500. That is when the
        // timeout is delivered, and recording is then allowed with 3A locked.
        val waiting = coordinator.requestRecording(500L)
        assertFalse(waiting.recordingMayStart)
        assertEquals(1_000L, waiting.recordingWaitRemainingMs)
        val timedOut = coordinator.onSettlingTimeout(1_500L)
        assertTrue(timedOut.recordingMayStart)
        assertEquals(listOf(CameraExposureCommand.LOCK_3A), timedOut.commands)
        assertEquals(CameraExposurePhase.LOCKED_FOR_RECORDING, coordinator.phase)
    }

    @Test
    fun settledExposureLocksAtOnceForATakeAndUnavailableMeteringNeverWaits() {
        val coordinator = CameraExposureCoordinator()
        coordinator.reset(0L, meteringAvailable = true)
        // A successful metering result makes the exposure STABLE, so a later recording request
        // locks at once with no wait.
        coordinator.onMeteringCompleted(200L, successful = true)
        assertEquals(CameraExposurePhase.STABLE, coordinator.phase)
        assertEquals(listOf(CameraExposureCommand.LOCK_3A), coordinator.requestRecording(300L).commands)

        val unavailable = CameraExposureCoordinator()
        // Without metering, recording is granted at once and no 3A command is issued.
        unavailable.reset(0L, meteringAvailable = false)
        val granted = unavailable.requestRecording(0L)
        assertTrue(granted.recordingMayStart)
        assertTrue(granted.commands.isEmpty())
    }

    @Test
    fun sustainedSceneChangeRemetersOnlyAfterTheCooldown() {
        val coordinator = CameraExposureCoordinator(sustainedSceneChangeMs = 1_000L, remeterCooldownMs = 3_000L, lumaSmoothing = 1f)
        coordinator.reset(0L, meteringAvailable = true)
        coordinator.onLuma(0.4f, 100L)
        coordinator.onMeteringCompleted(200L, successful = true)
        coordinator.requestRecording(300L)
        // Trace: exposure is locked at 300. The jump to 0.8 at 400 reverts at 900 after 500 ms,
        // under the 1,000 ms needed. The jump at 1,000 is still there at 2,000, so a remeter
        // starts, and its completion at 2,100 locks again for the take.
        assertTrue(coordinator.onLuma(0.8f, 400L).commands.isEmpty())
        assertTrue("a brief change is ignored", coordinator.onLuma(0.4f, 900L).commands.isEmpty())
        coordinator.onLuma(0.8f, 1_000L)
        val remeter = coordinator.onLuma(0.8f, 2_000L)
        assertEquals(listOf(CameraExposureCommand.UNLOCK_3A, CameraExposureCommand.START_METERING), remeter.commands)
        assertEquals(listOf(CameraExposureCommand.LOCK_3A), coordinator.onMeteringCompleted(2_100L, successful = true).commands)

        coordinator.onLuma(0.2f, 2_200L)
        // The change at 2,200 has lasted 1,300 ms by 3,500, yet no remeter follows. By 5,000 one
        // has started, which fits a 3,000 ms cooldown counted from the remeter at 2,000, since
        // counting from 2,100 would end after 5,000.
        assertTrue("inside the cooldown", coordinator.onLuma(0.2f, 3_500L).commands.isEmpty())
        coordinator.onLuma(0.2f, 5_000L)
        assertEquals(CameraExposurePhase.REMETERING, coordinator.phase)
    }

    @Test
    fun zoomRequestsAreSpacedAndSmallMovesDropped() {
        val limiter = ZoomRequestLimiter(minimumIntervalMs = 33L, minimumRatioDelta = 0.02f)
        // 2 at 100 is sent. 3 at 120 comes only 20 ms later and is held; flush at 140, 40 ms after
        // the last send, releases it. 3.01 differs by 0.01, under 0.02, so it is dropped and not
        // kept for flush. 9 is clamped to the maximum of 4.
        assertEquals(2f, limiter.offer(2f, maximumRatio = 4f, timestampMs = 100L))
        assertNull("too soon: held", limiter.offer(3f, 4f, 120L))
        assertEquals(3f, limiter.flush(140L))
        assertNull("under the minimum move", limiter.offer(3.01f, 4f, 200L))
        assertNull(limiter.flush(300L))
        assertEquals(4f, limiter.offer(9f, 4f, 400L))
    }

    @Test
    fun qualityCandidatesPutTheRequestFirstThenTheAutomaticOrder() {
        val supported = setOf(VideoQuality.SD_480, VideoQuality.UHD_2160, VideoQuality.HD_720)
        assertEquals(
            listOf(VideoQuality.UHD_2160, VideoQuality.HD_720, VideoQuality.SD_480),
            CameraQualityResolver.candidates(VideoQualityPreference.UHD_2160, supported),
        )
        // FHD_1080 is not supported, so it is left out and the list follows the automatic order,
        // which puts HD_720 ahead of UHD_2160. With no supported qualities at all, the
        // recommendation is still HD_720.
        assertEquals(
            listOf(VideoQuality.HD_720, VideoQuality.UHD_2160, VideoQuality.SD_480),
            CameraQualityResolver.candidates(VideoQualityPreference.FHD_1080, supported),
        )
        assertEquals(VideoQuality.HD_720, CameraQualityResolver.recommended(emptySet()))
    }

    @Test
    fun recordingStateMachineIgnoresTransitionsOutOfPhaseAndNeverShortensTheTake() {
        val idle = RecordingSessionState()
        // reduce returns the input state unchanged for transitions that do not fit its phase, such
        // as Started while idle, Resumed while ACTIVE or Status after COMPLETED. Paused(4) keeps
        // the larger 5 ns already recorded.
        assertEquals(idle, RecordingStateMachine.reduce(idle, RecordingTransition.Started))
        val active = RecordingSessionState(phase = RecordingPhase.ACTIVE, recordedDurationNanos = 5L)
        assertEquals(active, RecordingStateMachine.reduce(active, RecordingTransition.Resumed(9L)))
        val paused = RecordingStateMachine.reduce(active, RecordingTransition.Paused(4L))
        assertEquals(RecordingPhase.PAUSED, paused.phase)
        assertEquals(5L, paused.recordedDurationNanos)
        val stopping = RecordingStateMachine.reduce(paused, RecordingTransition.StopRequested)
        assertEquals(RecordingPhase.STOPPING, stopping.phase)
        val done = RecordingStateMachine.reduce(stopping, RecordingTransition.Finalized(8L, null, "disk full"))
        assertEquals(RecordingPhase.COMPLETED, done.phase)
        assertEquals("disk full", done.errorMessage)
        assertEquals(done, RecordingStateMachine.reduce(done, RecordingTransition.Status(20L)))
    }

    @Test
    fun backgroundingDropsAnUndispatchedStartAndAPhotoTimer() {
        val starting = MainUiState(
            previewReady = true,
            recording = RecordingSessionState(phase = RecordingPhase.STARTING, takeId = 3L),
            captureCommand = CaptureCommand.Start(1L),
        ).afterCameraBackgrounded()
        // A pending start is cancelled: the session returns to its defaults except for takeId 3,
        // and the pending Start command is cleared.
        assertEquals(RecordingSessionState(takeId = 3L), starting.recording)
        assertNull(starting.captureCommand)
        assertFalse(starting.previewReady)
        assertEquals("Recording start cancelled because the camera closed", starting.lastActionMessage)

        val active = MainUiState(recording = RecordingSessionState(phase = RecordingPhase.ACTIVE))
        // A take that is already ACTIVE is left running.
        assertEquals(RecordingPhase.ACTIVE, active.afterCameraBackgrounded().recording.phase)

        val timer = MainUiState(photoCountdownRemaining = 2).afterCameraBackgrounded()
        assertNull(timer.photoCountdownRemaining)
        assertEquals("Photo timer cancelled because the camera closed", timer.lastActionMessage)
    }
}
