/*
 * Exercises the launched app through its Compose tree: dock and tutorial shown on start, the
 * camera error reported, settings replaying the tutorial, the backdrop picker, and the script
 * editor opening the teleprompter. Controls are found by test tag in the unmerged tree, and exists
 * checks presence without failing when a node is absent. The final check reads the ViewModel state
 * that the screen used.
 */
package com.melbelio.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.melbelio.app.ui.MainViewModel
import com.melbelio.app.ui.VirtualBackground
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(GrantPermissions()).around(compose)

    private fun tag(tag: String) = compose.onNodeWithTag(tag, useUnmergedTree = true)

    private fun exists(tag: String) = compose.onAllNodes(hasTestTag(tag), useUnmergedTree = true)
        .fetchSemanticsNodes().isNotEmpty()

    @Test
    fun startShowsDockAndTutorialThenReportsNoCameraAndStaysUsable() {
        listOf("script_button", "record_button", "settings_button", "zoom_button", "photo_mode_button")
            .forEach { tag(it).assertIsDisplayed() }
        tag("tutorial").assertIsDisplayed()
        tag("tutorial_dismiss").performClick()
        compose.waitForIdle()
        assertFalse(exists("tutorial"))
        // A fresh ViewModel on the same application still has showTutorial false, which shows the
        // dismissal was persisted and not just held in memory.
        assertFalse("dismissed for good", MainViewModel(application()).uiState.value.showTutorial)

        // CameraX finds no camera here: its error reaches the status line.
        compose.waitUntil(10_000) {
            // Waits until the status line's text mentions "camera", in any case.
            compose.onAllNodes(hasTestTag("status_line") and hasText("camera", substring = true, ignoreCase = true), useUnmergedTree = true)
                .fetchSemanticsNodes().isNotEmpty()
        }

        tag("settings_button").performClick()
        tag("settings_sheet").assertIsDisplayed()
        tag("replay_tutorial").performClick()
        compose.waitForIdle()
        // Replaying the tutorial also closes the settings sheet.
        assertFalse(exists("settings_sheet"))
        tag("tutorial_dismiss").performClick()

        tag("background_picker_button").performClick()
        val studioWidth = tag("background_studio").fetchSemanticsNode().boundsInRoot.width
        // The studio and nature cards must be the same width, within 1 px.
        assertEquals("cards share a row evenly", studioWidth, tag("background_nature").fetchSemanticsNode().boundsInRoot.width, 1f)
        tag("background_studio").performClick()
        compose.waitForIdle()
        // Picking a backdrop closes the picker, which is checked through the absence of its camera
        // card.
        assertFalse(exists("background_camera"))
        tag("status_line").assertIsDisplayed()

        tag("script_button").performClick()
        tag("new_script").performClick()
        tag("script_name_field").performTextInput("Intro")
        tag("script_text_field").performTextInput("Hello from the prompter")
        // The teleprompter animates every frame, so the test clock moves only when told to.
        compose.mainClock.autoAdvance = false
        tag("save_script").performClick()
        // 500 ms of manual clock time lets the editor close and the teleprompter appear.
        compose.mainClock.advanceTimeBy(500)
        assertFalse(exists("script_editor"))
        tag("teleprompter_overlay").assertIsDisplayed()

        val state = compose.activity.viewModelState()
        assertEquals(VirtualBackground.STUDIO, state.selectedVirtualBackground)
    }
}
