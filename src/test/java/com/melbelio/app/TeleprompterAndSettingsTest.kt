/*
 * Exercises MainViewModel's teleprompter and settings handling through its public event calls,
 * reading results only from uiState. Overlay switching is checked by toggling between SCRIPT and
 * RECORD and watching which interactive targets stay registered. Persistence is checked by setting
 * values on one instance and then reading the initial state of a second MainViewModel built from
 * application(), so the values must be stored outside the view model.
 */
package com.melbelio.app

import com.melbelio.app.camera.VideoQualityPreference
import com.melbelio.app.gesture.GestureSensitivity
import com.melbelio.app.ui.MainViewModel
import com.melbelio.app.ui.OverlayMode
import com.melbelio.app.ui.TeleprompterScrollSpeed
import com.melbelio.app.ui.interaction.HoverTarget
import com.melbelio.app.ui.interaction.InteractiveTarget
import com.melbelio.app.ui.interaction.NormalizedRect
import com.melbelio.app.ui.interaction.TargetAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TeleprompterAndSettingsTest {
    @Test
    fun toggleWithASelectedScriptEntersScriptModeWithItsEditTarget() {
        val viewModel = readyViewModel()
        // With no script saved, the first toggle opens the script library instead of changing the
        // overlay mode.
        viewModel.onTeleprompterToggle()
        assertTrue("no script yet: the library opens", viewModel.uiState.value.showScriptLibrary)
        viewModel.onNewScript()
        viewModel.onScriptSaved("Intro", "Hello there")
        // The edit target is measured only once here; the later assertions show that RECORD mode
        // drops it and that a return to SCRIPT brings it back without a new measurement.
        viewModel.onInteractiveTargetMeasured(
            InteractiveTarget("edit_script", "Edit script", NormalizedRect(0.6f, 0.08f, 0.95f, 0.14f), TargetAction.EDIT_SCRIPT, HoverTarget.EDIT_SCRIPT),
        )
        assertEquals(OverlayMode.SCRIPT, viewModel.uiState.value.overlayMode)
        viewModel.onTeleprompterToggle()
        assertEquals(OverlayMode.RECORD, viewModel.uiState.value.overlayMode)
        assertFalse(viewModel.uiState.value.interactiveTargets.any { it.id == "edit_script" })
        viewModel.onTeleprompterToggle()
        assertEquals(OverlayMode.SCRIPT, viewModel.uiState.value.overlayMode)
        assertTrue(viewModel.uiState.value.interactiveTargets.any { it.id == "edit_script" })

        // A script that is gone is reported on the status line; the camera stays ready.
        viewModel.onScriptSelected("gone")
        assertTrue(viewModel.uiState.value.previewReady)
        assertNull(viewModel.uiState.value.errorMessage)
        assertTrue(viewModel.uiState.value.lastActionMessage.contains("gone"))
    }

    @Test
    fun textSizeSpeedAndAutoScrollAreClampedAndKept() {
        val viewModel = readyViewModel()
        // 80 is above the range and is stored as 56; the later 12 is read back as 20, so the text
        // size is held within 20 to 56.
        viewModel.onTeleprompterTextSizeChanged(80)
        assertEquals(56, viewModel.uiState.value.teleprompterTextSizeSp)
        viewModel.onTeleprompterTextSizeChanged(12)
        viewModel.onTeleprompterScrollSpeedChanged(TeleprompterScrollSpeed.FAST)
        viewModel.onTeleprompterAutoScrollEnabledChanged(false)
        // A fresh instance starts from stored values, so these checks show the settings were saved
        // and not just held in memory.
        val reopened = MainViewModel(application()).uiState.value
        assertEquals(20, reopened.teleprompterTextSizeSp)
        assertEquals(TeleprompterScrollSpeed.FAST, reopened.teleprompterScrollSpeed)
        assertFalse(reopened.teleprompterAutoScrollEnabled)
    }

    @Test
    fun settingsSurviveANewViewModel() {
        val viewModel = readyViewModel()
        viewModel.onSensitivityChanged(GestureSensitivity.HIGH)
        viewModel.onVideoQualityChanged(VideoQualityPreference.FHD_1080)
        viewModel.onClapControlEnabledChanged(true)
        viewModel.onGestureEnabledChanged(false)
        val reopened = MainViewModel(application()).uiState.value
        assertEquals(GestureSensitivity.HIGH, reopened.gestureSensitivity)
        assertEquals(VideoQualityPreference.FHD_1080, reopened.selectedVideoQuality)
        assertTrue(reopened.clapControlEnabled)
        assertFalse(reopened.airGesturesEnabled)
        assertFalse("the tutorial stays dismissed", reopened.showTutorial)
    }
}
