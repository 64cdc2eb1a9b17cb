/*
 * Checks MainViewModel's zoom handling. A touch ratio is limited by the camera's reported maximum,
 * and reset returns it to 1. A pinch that is held and then moved up raises the target ratio, but
 * only when it did not begin over a measured control.
 */
package com.melbelio.app

import com.melbelio.app.camera.CameraZoomState
import com.melbelio.app.gesture.ZoomGestureState
import com.melbelio.app.ui.interaction.HoverTarget
import com.melbelio.app.ui.interaction.InteractiveTarget
import com.melbelio.app.ui.interaction.NormalizedRect
import com.melbelio.app.ui.interaction.TargetAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZoomTest {
    /**
     * JUnit builds a new instance for each test, so every test starts at ratio 1 with a maximum of
     * 4.
     */
    private val viewModel = readyViewModel().apply {
        onCameraZoomStateChanged(CameraZoomState(zoomRatio = 1f, maximumZoomRatio = 4f))
    }

    @Test
    fun touchRatioIsClampedToTheMaximumAndResetGoesBackToOne() {
        viewModel.onTouchZoomChanged(9f)
        assertEquals(4f, viewModel.uiState.value.targetZoomRatio)
        viewModel.onResetZoom()
        assertEquals(1f, viewModel.uiState.value.targetZoomRatio)
    }

    @Test
    fun pinchHeldThenMovedUpZoomsIn() {
        viewModel.feed(4, listOf("Right" to hand(0.5f, 0.5f)))
        viewModel.feed(16, listOf("Right" to hand(0.5f, 0.5f, pinched = true)))
        assertTrue(viewModel.uiState.value.zoomGestureState is ZoomGestureState.Adjusting)
        // Ten steps of 0.03 move the hand from y 0.5 to 0.2; in normalized image coordinates a
        // lower y is higher in the frame.
        for (step in 1..10) {
            viewModel.feed(1, listOf("Right" to hand(0.5f, 0.5f - step * 0.03f, pinched = true)))
        }
        assertTrue(viewModel.uiState.value.targetZoomRatio > 1.5f)
    }

    @Test
    fun pinchThatStartsOnAControlDoesNotZoom() {
        viewModel.onInteractiveTargetMeasured(
            InteractiveTarget("dock_record", "Record", NormalizedRect(0.28f, 0.75f, 0.72f, 1f), TargetAction.TOGGLE_RECORD, HoverTarget.RECORD),
        )
        // x 0.5 and y 0.86 fall inside the record rectangle (x 0.28 to 0.72, y 0.75 to 1), so this
        // pinch begins on a control.
        viewModel.feed(2, listOf("Right" to hand(0.5f, 0.86f)))
        viewModel.feed(16, listOf("Right" to hand(0.5f, 0.86f, pinched = true)))
        for (step in 1..10) {
            viewModel.feed(1, listOf("Right" to hand(0.5f, 0.86f - step * 0.03f, pinched = true)))
        }
        assertEquals(1f, viewModel.uiState.value.targetZoomRatio)
        assertEquals(ZoomGestureState.Idle, viewModel.uiState.value.zoomGestureState)
    }
}
