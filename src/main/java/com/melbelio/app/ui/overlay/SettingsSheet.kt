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

        SheetHeading("GESTURE SENSITIVITY")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GestureSensitivity.entries.forEach { sensitivity ->
                SheetChip(
                    label = sensitivity.label,
                    selected = uiState.gestureSensitivity == sensitivity,
                    tag = "sensitivity_${sensitivity.name.lowercase()}",
                    onClick = { viewModel.onSensitivityChanged(sensitivity) },
                )
            }
        }

        SheetHeading("VIDEO QUALITY")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            VideoQualityPreference.entries.forEach { quality ->
                SheetChip(
                    label = quality.label,
                    selected = uiState.selectedVideoQuality == quality,
                    tag = "quality_${quality.name.lowercase()}",
                    onClick = { viewModel.onVideoQualityChanged(quality) },
                )
            }
        }

        val lenses = uiState.cameraCapabilities.availableCameraLenses
        if (lenses.isNotEmpty()) {
            SheetHeading("CAMERA")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                lenses.sorted().forEach { lens ->
                    SheetChip(
                        label = lens.name.lowercase().replaceFirstChar(Char::uppercase),
                        selected = uiState.selectedCameraLens == lens,
                        tag = "lens_${lens.name.lowercase()}",
                        onClick = { viewModel.onCameraLensChanged(lens) },
                    )
                }
            }
        }

        if (uiState.captureMode == CaptureMode.PHOTO) {
            SheetHeading("PHOTO TIMER")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(3, 6, 10).forEach { seconds ->
                    SheetChip(
                        label = "$seconds s",
                        selected = uiState.photoTimerSeconds == seconds,
                        tag = "photo_timer_$seconds",
                        onClick = { viewModel.onPhotoTimerSelected(seconds) },
                    )
                }
            }
        }

        SheetChip(
            label = "Replay tutorial",
            selected = false,
            tag = "replay_tutorial",
            onClick = viewModel::onTutorialReplay,
        )
    }
}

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
        Text(label, color = frost, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange, modifier = Modifier.testTag(tag))
    }
}
