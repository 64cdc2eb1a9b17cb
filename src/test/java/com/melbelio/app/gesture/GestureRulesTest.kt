/*
 * Unit tests for pinch recognition, dwell-and-tap activation and pinch zoom, driven by hand-picked
 * timestamps with no camera and no Robolectric. A distance of 1 plays an open hand and 0.1 a
 * pinch. JUnit makes a new instance for each test, so the pinch and zoom fields start fresh every
 * time.
 */
package com.melbelio.app.gesture

import com.melbelio.app.tracking.CursorPosition
import com.melbelio.app.ui.interaction.HoverTarget
import com.melbelio.app.ui.interaction.InteractiveTarget
import com.melbelio.app.ui.interaction.NormalizedRect
import com.melbelio.app.ui.interaction.TargetAction
import com.melbelio.app.ui.interaction.UiInteractionController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GestureRulesTest {
    /**
     * Because no observed release is required, frames from the very first one on can start a
     * pinch, as the start within 0 to 60 ms in the second test shows.
     */
    private val pinch = PinchGestureRecognizer(GestureSensitivity.MEDIUM).apply { reset(requiresObservedRelease = false) }

    /** Feeds the recognizer one distance every 20 ms over [from, to]. */
    private fun pinchFrames(from: Long, to: Long, distance: Float?) =
        (from..to step 20).map { it to pinch.update(it, distance) }

    @Test
    fun pinchStartsAfterItsConfirmTimeAndReleasesOnce() {
        assertTrue(pinchFrames(0, 100, 1f).none { it.second.pinchStarted })
        val held = pinchFrames(120, 400, 0.1f)
        val candidateAt = held.first { it.second.state == PinchRecognitionState.CANDIDATE }.first
        val started = held.filter { it.second.pinchStarted }
        assertEquals(1, started.size)
        assertTrue(started.single().first - candidateAt >= GestureSettings.profile(GestureSensitivity.MEDIUM).pinchConfirmMs)
        assertEquals(1, pinchFrames(420, 700, 1f).count { it.second.pinchReleased })
    }

    @Test
    fun cooldownAndUnusableFramesDemandAnOpenHandFirst() {
        // The start falls within the frames from 0 to 60, so MEDIUM's pinchConfirmMs is at most 60
        // ms.
        assertEquals(1, pinchFrames(0, 60, 0.1f).count { it.second.pinchStarted })
        pinchFrames(80, 200, 1f)
        // The re-pinch is held through 600 with no start, and a pinch starts again only after the
        // open frames from 620 to 800.
        assertTrue("re-pinch inside the cooldown", pinchFrames(220, 600, 0.1f).none { it.second.pinchStarted })
        pinchFrames(620, 800, 1f)
        assertEquals(1, pinchFrames(820, 1_000, 0.1f).count { it.second.pinchStarted })

        // A null distance ends the active pinch and waits for an open hand, so the pinched frames
        // that follow never start a new one.
        val lost = pinch.update(1_020, null)
        assertEquals(PinchRecognitionState.WAITING_FOR_RELEASE, lost.state)
        assertFalse(lost.pinchActive)
        assertTrue("still pinched when tracking returns", pinchFrames(1_040, 2_000, 0.1f).none { it.second.pinchStarted })
    }

    /**
     * The target spans the top-left quarter of the screen; onTarget sits in its middle and away
     * lies outside it.
     */
    private val target = InteractiveTarget("a", "A", NormalizedRect(0f, 0f, 0.5f, 0.5f), TargetAction.OPEN_SETTINGS, HoverTarget.SETTINGS)
    private val onTarget = CursorPosition(0.25f, 0.25f)
    private val away = CursorPosition(0.8f, 0.8f)

    /** Evaluates every 50 ms over [from, to]; returns the activations. */
    private fun UiInteractionController.aim(from: Long, to: Long, cursor: CursorPosition, tapAt: Long? = null) =
        (from..to step 50).mapNotNull { t ->
            evaluate(cursor, 0f, pinchActive = t == tapAt, timestampMs = t, tapTriggered = t == tapAt).activation
        }

    @Test
    fun tapActivatesAfterDwellAndNotAgainUntilTheCursorLeaves() {
        val controller = UiInteractionController(listOf(target))
        // In aim the pinch is active only on the tap frame, so each tap is a one-frame pinch. Taps
        // at 200 and at 500 after hovering from 0 show that the required dwell is over 200 ms and
        // at most 500 ms.
        assertTrue("dwell not met", controller.aim(0, 200, onTarget, tapAt = 200).isEmpty())
        assertEquals(TargetAction.OPEN_SETTINGS, controller.aim(250, 500, onTarget, tapAt = 500).single().action)
        assertTrue("lockout is over, but the cursor never left", controller.aim(550, 2_000, onTarget, tapAt = 2_000).isEmpty())
        // Leaving and then returning at 2,750 re-arms the target, and the tap 450 ms later
        // activates it.
        controller.aim(2_050, 2_700, away)
        assertEquals(1, controller.aim(2_750, 3_200, onTarget, tapAt = 3_200).size)
    }

    @Test
    fun commandLockoutOutlastsAQuickReturn() {
        val controller = UiInteractionController(listOf(target))
        assertEquals(1, controller.aim(0, 500, onTarget, tapAt = 500).size)
        controller.aim(550, 1_200, away)
        // The return at 1,250 and the tap at 1,700 give the same 450 ms dwell that works above,
        // yet the tap fails, while a tap at 1,800 succeeds. So the lockout ends between 1,200 and
        // 1,300 ms after the activation at 500.
        assertTrue(controller.aim(1_250, 1_700, onTarget, tapAt = 1_700).isEmpty())
        assertEquals(1, controller.aim(1_750, 1_800, onTarget, tapAt = 1_800).size)
    }

    private val zoom = ZoomGestureController()

    /**
     * Only the time, the cursor and the pinch and tracking flags vary here; the zoom always starts
     * from ratio 1 with a maximum of 8.
     */
    private fun zoomAt(t: Long, cursor: CursorPosition?, pinchActive: Boolean = true, trackingLost: Boolean = false) = zoom.update(
        timestampMs = t,
        gesturesEnabled = true,
        pinchActive = pinchActive,
        cursor = cursor,
        trackingLost = trackingLost,
        startedOnActionableTarget = false,
        currentRatio = 1f,
        maximumRatio = 8f,
        sensitivity = GestureSensitivity.MEDIUM,
    )

    @Test
    fun zoomHoldsThroughShortTrackingLossAndCancelsAfterIt() {
        zoomAt(0, CursorPosition(0.5f, 0.5f))
        zoomAt(500, CursorPosition(0.5f, 0.5f))
        val zoomed = (1..10).map { zoomAt(500L + it * 33, CursorPosition(0.5f, 0.5f - it * 0.03f)) }.last()
        assertTrue(zoomed.targetRatio > 1f)
        val lostAt = 900L
        assertEquals(zoomed.targetRatio, zoomAt(lostAt, null, trackingLost = true).targetRatio)
        // The grace period still holds at exactly TRACKING_LOSS_GRACE_MS, and the Idle state at
        // 250 ms puts the grace period under 250 ms.
        val graced = zoomAt(lostAt + ZoomGestureController.TRACKING_LOSS_GRACE_MS, null, trackingLost = true)
        assertTrue(graced.state is ZoomGestureState.Adjusting)
        assertEquals(ZoomGestureState.Idle, zoomAt(lostAt + 250, null, trackingLost = true).state)
        assertEquals("no zoom until the pinch is released", ZoomGestureState.Idle, zoomAt(1_200, CursorPosition(0.5f, 0.2f)).state)
    }

    @Test
    fun driftDuringTheHoldBlocksZoomUntilRelease() {
        zoomAt(0, CursorPosition(0.5f, 0.5f))
        // A drift of 0.01 keeps the hold. A drift of 0.03 cancels it, and the state stays Idle
        // while the pinch is held; only the release at 850 lets a new hold begin.
        assertTrue(zoomAt(100, CursorPosition(0.5f, 0.51f)).state is ZoomGestureState.Holding)
        assertEquals(ZoomGestureState.Idle, zoomAt(200, CursorPosition(0.5f, 0.53f)).state)
        assertEquals(ZoomGestureState.Idle, zoomAt(800, CursorPosition(0.5f, 0.53f)).state)
        zoomAt(850, CursorPosition(0.5f, 0.53f), pinchActive = false)
        assertTrue(zoomAt(900, CursorPosition(0.5f, 0.53f)).state is ZoomGestureState.Holding)
    }
}
