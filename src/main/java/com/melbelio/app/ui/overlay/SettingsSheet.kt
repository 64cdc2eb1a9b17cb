/*
 * Renders the settings bottom sheet from the current MainUiState and sends every toggle, chip or
 * button press to a MainViewModel handler. Two switches and up to four chip rows are built from
 * shared helpers: ChoiceSection draws a heading plus one chip per choice, and SettingSwitch pairs
 * a label with a Switch. Some rows depend on state, so what the sheet shows changes with the
 * camera's reported lenses and the capture mode. Each control carries a test tag that the UI tests
 * look up.
 */
package com.melbelio.app.ui.overlay

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbelio.app.camera.CaptureMode
import com.melbelio.app.camera.VideoQualityPreference
import com.melbelio.app.gesture.GestureSensitivity
import com.melbelio.app.ui.MainUiState
import com.melbelio.app.ui.MainViewModel

/**
 * Every choice goes straight to the ViewModel, which persists it; the sheet holds no state.
 */
@Composable
internal fun SettingsSheet(uiState: MainUiState, viewModel: MainViewModel) {
    // Dismissing the sheet by swipe or by tapping outside it goes through onSettingsDismissed, so
    // the ViewModel decides when the sheet is hidden.
    AppSheet(onDismiss = viewModel::onSettingsDismissed, tag = "settings_sheet") {
        SheetHeading("SETTINGS")
        SettingSwitch(
            label = "Air gestures",
            checked = uiState.airGesturesEnabled,
            tag = "gestures_switch",
            onCheckedChange = viewModel::onGestureEnabledChanged,
        )
        SettingSwitch(
            label = "Clap to start and stop",
            checked = uiState.clapControlEnabled,
            tag = "clap_switch",
            onCheckedChange = viewModel::onClapControlEnabledChanged,
        )

        // Chip tags are built from the lowercased enum name, so renaming an entry changes its tag
        // too.
        ChoiceSection(
            heading = "GESTURE SENSITIVITY",
            choices = GestureSensitivity.entries,
            selected = uiState.gestureSensitivity,
            label = { it.label },
            tag = { "sensitivity_${it.name.lowercase()}" },
            onSelect = viewModel::onSensitivityChanged,
        )
        ChoiceSection(
            heading = "VIDEO QUALITY",
            choices = VideoQualityPreference.entries,
            selected = uiState.selectedVideoQuality,
            label = { it.label },
            tag = { "quality_${it.name.lowercase()}" },
            onSelect = viewModel::onVideoQualityChanged,
        )
        // The camera row is skipped when no lens was reported, so the sheet never shows a CAMERA
        // heading with no chips under it.
        val lenses = uiState.cameraCapabilities.availableCameraLenses
        if (lenses.isNotEmpty()) {
            // sorted() uses the lens type's natural order, so the chips keep a fixed order however
            // the capabilities list them; the label keeps only the name's first letter in
            // capitals, so a name in capitals such as AB shows as Ab.
            ChoiceSection(
                heading = "CAMERA",
                choices = lenses.sorted(),
                selected = uiState.selectedCameraLens,
                label = { it.name.lowercase().replaceFirstChar(Char::uppercase) },
                tag = { "lens_${it.name.lowercase()}" },
                onSelect = viewModel::onCameraLensChanged,
            )
        }
        // The timer row shows only in photo mode; its three values are the ones
        // onPhotoTimerSelected accepts, and RecordAndPhotoTest expects it to throw
        // IllegalArgumentException for 4.
        if (uiState.captureMode == CaptureMode.PHOTO) {
            ChoiceSection(
                heading = "PHOTO TIMER",
                choices = listOf(3, 6, 10),
                selected = uiState.photoTimerSeconds,
                label = { "$it s" },
                tag = { "photo_timer_$it" },
                onSelect = viewModel::onPhotoTimerSelected,
            )
        }

        // Passing selected = false keeps this chip in the unselected style; it acts as a plain
        // button, not a choice.
        SheetChip(
            label = "Replay tutorial",
            selected = false,
            tag = "replay_tutorial",
            onClick = viewModel::onTutorialReplay,
        )
    }
}

/**
 * A heading over one row of chips, the selected choice marked.
 */
@Composable
private fun <T> ChoiceSection(
    heading: String,
    choices: List<T>,
    selected: T,
    label: (T) -> String,
    tag: (T) -> String,
    onSelect: (T) -> Unit,
) {
    // A chip is marked selected when its choice equals the selected value, so if the selected
    // value is not in the list no chip is marked. The row does not wrap, so long lists need short
    // labels.
    SheetHeading(heading)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        choices.forEach { choice ->
            SheetChip(
                label = label(choice),
                selected = choice == selected,
                tag = tag(choice),
                onClick = { onSelect(choice) },
            )
        }
    }
}

/**
 * A full-width row whose label takes the spare width, which pushes the switch to the trailing
 * edge.
 */
@Composable
private fun SettingSwitch(
    label: String,
    checked: Boolean,
    tag: String,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the label take all width the Switch does not need.
        Text(label, color = frost, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        // The test tag sits on the Switch itself, so tests that click the tag toggle the switch
        // directly.
        Switch(checked = checked, onCheckedChange = onCheckedChange, modifier = Modifier.testTag(tag))
    }
}
