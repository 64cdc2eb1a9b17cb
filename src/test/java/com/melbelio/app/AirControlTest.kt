/*
 * Drives a ready MainViewModel with synthetic hand frames to check air control end to end: a
 * measured target is hovered, then air-tapped. Each test first registers a target's normalised
 * rectangle, since hover hit-testing only knows measured targets, then feeds open-hand frames to
 * aim and pinched frames to press. At FRAME_STEP_MS of 40 ms, 15 frames give 600 ms of aiming and
 * 6 frames give 240 ms of pinch.
 */
package com.melbelio.app

import com.melbelio.app.ui.interaction.HoverTarget
import com.melbelio.app.ui.interaction.InteractiveTarget
import com.melbelio.app.ui.interaction.NormalizedRect
import com.melbelio.app.ui.interaction.TargetAction
import com.melbelio.app.recording.CaptureCommand
import com.melbelio.app.recording.RecordingPhase
import com.melbelio.app.ui.GestureCommandState
import com.melbelio.app.ui.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AirControlTest {
    @Test
    fun pinchOnAimedDockTargetOpensSettings() {
        val viewModel = readyViewModel()
        viewModel.onInteractiveTargetMeasured(settingsTarget)
        // The fingertip at (0.86, 0.86) lies inside settingsTarget's rectangle, so after 600 ms of
        // hovering the hovered target is SETTINGS.
        viewModel.feed(15, listOf("Right" to hand(0.86f, 0.86f)))
        assertEquals(HoverTarget.SETTINGS, viewModel.uiState.value.hoveredTarget)
        viewModel.feed(6, listOf("Right" to hand(0.86f, 0.86f, pinched = true)))
        assertTrue(viewModel.uiState.value.showSettings)
    }

    @Test
    fun pinchAwayFromTargetsClaimsNoControl() {
        val viewModel = readyViewModel()
        viewModel.onInteractiveTargetMeasured(settingsTarget)
        // The fingertip at (0.4, 0.4) lies outside the only measured rectangle, so the pinch must
        // activate nothing and leave no last-activated id.
        viewModel.feed(15, listOf("Right" to hand(0.4f, 0.4f)))
        viewModel.feed(6, listOf("Right" to hand(0.4f, 0.4f, pinched = true)))
        val state = viewModel.uiState.value
        assertFalse(state.showSettings)
        assertNull(state.lastActivatedTargetId)
    }

    @Test
    fun airStopArmsTheSafeStopCountdown() {
        val viewModel = recordingViewModel()
        viewModel.onInteractiveTargetMeasured(recordTarget)
        // The fingertip at (0.5, 0.86) lies inside recordTarget's rectangle.
        viewModel.feed(15, listOf("Right" to hand(0.5f, 0.86f)))
        viewModel.feed(6, listOf("Right" to hand(0.5f, 0.86f, pinched = true)))
        // An air-tap on record while recording does not stop at once: it starts a 5-second
        // countdown and the phase stays ACTIVE.
        assertEquals(5, viewModel.uiState.value.stopCountdownRemaining)
        assertEquals(RecordingPhase.ACTIVE, viewModel.uiState.value.recording.phase)
        // 5,100 ms covers the five seconds plus a margin, after which a Stop command is issued and
        // the phase moves to STOPPING.
        advance(5_100)
        assertTrue(viewModel.uiState.value.captureCommand is CaptureCommand.Stop)
        assertEquals(RecordingPhase.STOPPING, viewModel.uiState.value.recording.phase)
    }

    @Test
    fun unlockReenablesGesturesOnlyOnceThePinchIsSeenOpen() {
        val viewModel = recordingViewModel()
        viewModel.onGestureLockRequested()
        // Lets the main looper run the lock request before the state is checked.
        advance(100)
        assertEquals(GestureCommandState.GESTURES_LOCKED, viewModel.uiState.value.gestureCommandState)
        viewModel.onGestureUnlockTouched()
        // A hand that is already pinched when unlock is touched keeps the state at REENABLING, so
        // a pinch held from before cannot fire a control.
        viewModel.feed(8, listOf("Right" to hand(0.4f, 0.4f, pinched = true)))
        assertEquals(GestureCommandState.GESTURES_REENABLING, viewModel.uiState.value.gestureCommandState)
        // Only once an open hand is seen do gestures come back on.
        viewModel.feed(8, listOf("Right" to hand(0.4f, 0.4f)))
        assertEquals(GestureCommandState.GESTURES_ENABLED, viewModel.uiState.value.gestureCommandState)
    }

    /**
     * Builds an ACTIVE recording the same way the capture layer would: toggle to get a Start
     * command, consume it by its id, then report the start.
     */
    private fun recordingViewModel(): MainViewModel = readyViewModel().apply {
        onRecordToggle()
        onCaptureCommandConsumed(uiState.value.captureCommand!!.id)
        onRecordingStarted()
    }

    private val settingsTarget = InteractiveTarget(
        "dock_settings", "Settings", NormalizedRect(0.73f, 0.76f, 1f, 1f), TargetAction.OPEN_SETTINGS, HoverTarget.SETTINGS,
    )
    private val recordTarget = InteractiveTarget(
        "dock_record", "Record", NormalizedRect(0.28f, 0.75f, 0.72f, 1f), TargetAction.TOGGLE_RECORD, HoverTarget.RECORD,
    )
}
