package com.melbelio.app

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
class AirControlTest {
    @Test
    fun pinchOnAimedDockTargetOpensSettings() {
        val viewModel = readyViewModel()
        viewModel.onInteractiveTargetMeasured(
            InteractiveTarget("dock_settings", "Settings", NormalizedRect(0.73f, 0.76f, 1f, 1f), TargetAction.OPEN_SETTINGS, HoverTarget.SETTINGS),
        )
        viewModel.feed(15, listOf("Right" to hand(0.86f, 0.86f)))
        assertEquals(HoverTarget.SETTINGS, viewModel.uiState.value.hoveredTarget)
        viewModel.feed(6, listOf("Right" to hand(0.86f, 0.86f, pinched = true)))
        assertTrue(viewModel.uiState.value.showSettings)
    }
}
