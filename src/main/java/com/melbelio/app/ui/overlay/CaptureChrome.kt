/*
 * Draws the capture screen's controls in Compose: a bottom dock with script, record and settings
 * buttons, a toolbar for use during recording with pause/resume and gesture lock, and small pill
 * buttons for zoom, photo mode and backdrop. The dock and toolbar read everything from one
 * MainUiState and pass clicks to lambdas from the caller. Apart from animations they hold no state
 * of their own. Each control has a fixed string id. That id is compared with
 * uiState.hoveredTargetId to drive hover styling, and it is also given to measuredAirTarget, which
 * reports the control's bounds, relative to the root, through onTargetMeasured. The two uses must
 * share the same id for a measured target to light up.
 */
package com.melbelio.app.ui.overlay

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbelio.app.camera.CaptureMode
import com.melbelio.app.recording.RecordingPhase
import com.melbelio.app.ui.GestureCommandState
import com.melbelio.app.ui.MainUiState
import com.melbelio.app.ui.OverlayMode
import com.melbelio.app.ui.interaction.HoverTarget
import com.melbelio.app.ui.interaction.InteractiveTarget
import com.melbelio.app.ui.interaction.NormalizedRect
import com.melbelio.app.ui.interaction.TargetAction
import java.util.Locale

/**
 * Lays out a labelled dock button 66dp wide that grows on hover and draws one of the DockIcon
 * shapes above its label.
 */
@Composable
private fun DockActionButton(
    label: String,
    selected: Boolean,
    hovered: Boolean,
    onClick: () -> Unit,
    icon: DockIcon,
    modifier: Modifier = Modifier,
) {
    // The scale is applied in graphicsLayer, which only affects drawing, so the button keeps its
    // 66dp layout width and its neighbours in the SpaceEvenly row do not move while it springs
    // between 1.0 and 1.08.
    val scale by animateFloatAsState(
        targetValue = if (hovered) 1.08f else 1f,
        animationSpec = spring(dampingRatio = 0.78f, stiffness = 340f),
        label = "dock-$label",
    )
    // One accent colour tints both the icon and the label, so selected and hovered buttons look
    // the same.
    val accent = if (selected || hovered) aqua else mist
    Column(
        modifier
            .width(66.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // Icon geometry is given as fractions of the canvas, so it scales with the 30dp size
        // whatever the screen density.
        Canvas(Modifier.size(30.dp)) {
            when (icon) {
                // Draws a faint filled tile, then an outlined page covering 20%–80% of the width
                // and 14%–86% of the height.
                DockIcon.SCRIPT -> {
                    drawRoundRect(accent.copy(alpha = 0.16f), cornerRadius = CornerRadius(8f))
                    drawRoundRect(
                        accent,
                        topLeft = Offset(size.width * 0.20f, size.height * 0.14f),
                        size = Size(size.width * 0.60f, size.height * 0.72f),
                        cornerRadius = CornerRadius(6f),
                        style = Stroke(2.2f),
                    )
                    // The three rule lines sit at 34%, 50% and 66% of the height and span 34%–66%
                    // of the width, so they stay inside the page outline.
                    repeat(3) { i ->
                        val y = size.height * (0.34f + i * 0.16f)
                        drawLine(
                            accent,
                            Offset(size.width * 0.34f, y),
                            Offset(size.width * 0.66f, y),
                            strokeWidth = 2.0f,
                            cap = StrokeCap.Round,
                        )
                    }
                }

                // The three circles share the canvas centre: a faint disc at 0.48 of the smaller
                // side, a stroked ring at 0.30 and a solid dot at 0.08.
                DockIcon.SETTINGS -> {
                    drawCircle(accent.copy(alpha = 0.14f), radius = size.minDimension * 0.48f)
                    drawCircle(accent, radius = size.minDimension * 0.30f, style = Stroke(2.4f))
                    drawCircle(accent, radius = size.minDimension * 0.08f)
                }
            }
        }
        Text(
            label,
            color = accent,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.7.sp,
        )
    }
}

/**
 * Draws the central capture button with a filled shape that changes with mode, a status label, a
 * hover scale and a slow idle pulse.
 */
@Composable
private fun RecordButton(
    enabled: Boolean,
    busyLabel: String?,
    recording: Boolean,
    photoMode: Boolean,
    photoCountdown: Int?,
    stopCountdown: Int?,
    hovered: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scale by animateFloatAsState(
        targetValue = if (hovered) 1.08f else 1f,
        animationSpec = spring(dampingRatio = 0.72f, stiffness = 320f),
        label = "record-scale",
    )
    // Photo mode is checked first, so in photo mode the accent stays aqua even while recording or
    // hovered.
    val accent = when {
        photoMode -> aqua
        recording || hovered -> signalRed
        else -> frost
    }
    // The infinite transition runs in every state, but its value is only used when the button is
    // idle.
    val idlePulse = rememberInfiniteTransition(label = "record-idle-pulse")
    val idleScale by idlePulse.animateFloat(
        initialValue = 1f,
        targetValue = 1.045f,
        animationSpec = infiniteRepeatable(tween(1_350), RepeatMode.Reverse),
        label = "record-idle-pulse-scale",
    )
    // The pulse and the hover scale are multiplied and never both differ from 1 at once. Idle, the
    // button swings between 1.0 and 1.045. Hovered, it settles at 1.08. Recording and not hovered,
    // it stays at 1.0.
    val pulse = if (!recording && !hovered) idleScale else 1f
    // With enabled false the click is ignored but nothing here dims the button, so any disabled
    // look has to come from busyLabel.
    Column(
        modifier
            .graphicsLayer { scaleX = scale * pulse; scaleY = scale * pulse }
            .clip(RoundedCornerShape(22.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // The outer 82dp ring gets a stronger fill (0.18) and border (0.48) while recording or in
        // photo mode, and a fainter one (0.08 and 0.22) otherwise.
        Box(
            modifier = Modifier
                .size(82.dp)
                .clip(CircleShape)
                .background(accent.copy(alpha = if (recording || photoMode) 0.18f else 0.08f))
                .border(1.dp, accent.copy(alpha = if (recording || photoMode) 0.48f else 0.22f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(70.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.11f))
                    .border(2.dp, accent.copy(alpha = 0.88f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // While recording, the core shrinks from a 42dp circle to a 27dp rounded square,
                // which reads as a stop shape. Its colour depends only on photoMode.
                Box(
                    Modifier
                        .size(if (recording) 27.dp else 42.dp)
                        .clip(if (recording) RoundedCornerShape(8.dp) else CircleShape)
                        .background(if (photoMode) aqua else signalRed)
                )
            }
        }
        // A non-null busyLabel overrides everything else. After that the stop countdown beats the
        // photo countdown, which beats the mode and recording labels. For example, stopCountdown =
        // 3 while recording shows "STOP IN 3".
        Text(
            busyLabel ?: when {
                stopCountdown != null -> "STOP IN $stopCountdown"
                photoCountdown != null -> "PHOTO IN $photoCountdown"
                photoMode -> "TAKE PHOTO"
                recording -> "STOP"
                else -> "RECORD"
            },
            color = accent,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.3.sp,
        )
    }
}
/**
 * Shows the zoom ratio in a pill button with one decimal.
 */
@Composable
fun CompactZoomButton(
    ratio: Float,
    onClick: () -> Unit,
) {
    // A 999dp corner radius is clamped to half the height, which gives fully rounded pill ends at
    // any size.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(panel)
            .border(1.dp, hairline, RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .testTag("zoom_button")
            .padding(horizontal = 13.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Locale.US keeps the decimal separator a dot on every device. For example, 1.0f renders
        // as "1.0×" rather than "1,0×".
        Text(
            String.format(Locale.US, "%.1f×", ratio),
            color = frost,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * The label names the mode a tap switches to, so it reads "VIDEO" while photo mode is on.
 */
@Composable
fun PhotoModeButton(
    photoMode: Boolean,
    onClick: () -> Unit,
) {
    val accent = if (photoMode) aqua else mist
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (photoMode) aqua.copy(alpha = 0.18f) else panel)
            .border(1.dp, if (photoMode) aqua.copy(alpha = 0.72f) else hairline, RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .testTag("photo_mode_button")
            .padding(horizontal = 11.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            if (photoMode) "VIDEO" else "PHOTO",
            color = accent,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.9.sp,
        )
    }
}

/**
 * Being active and being hovered share one highlight, so this button cannot show them apart.
 */
@Composable
fun BackdropButton(
    active: Boolean,
    hovered: Boolean,
    onClick: () -> Unit,
) {
    val accent = if (active || hovered) aqua else mist
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (active || hovered) aqua.copy(alpha = 0.16f) else panel)
            .border(1.dp, if (active || hovered) aqua.copy(alpha = 0.72f) else hairline, RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .testTag("background_picker_button")
            .padding(horizontal = 10.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Draws a picture-frame glyph: a rounded outline, a small circle near the upper right, and
        // two strokes that meet at 43% across and 48% down to form a peak.
        Canvas(Modifier.size(16.dp)) {
            drawRoundRect(
                color = accent,
                topLeft = Offset(size.width * 0.07f, size.height * 0.13f),
                size = Size(size.width * 0.86f, size.height * 0.74f),
                cornerRadius = CornerRadius(size.width * 0.16f),
                style = Stroke(1.7f),
            )
            drawCircle(
                color = accent,
                radius = size.width * 0.10f,
                center = Offset(size.width * 0.70f, size.height * 0.35f),
            )
            drawLine(
                color = accent,
                start = Offset(size.width * 0.18f, size.height * 0.70f),
                end = Offset(size.width * 0.43f, size.height * 0.48f),
                strokeWidth = 1.6f,
                cap = StrokeCap.Round,
            )
            drawLine(
                color = accent,
                start = Offset(size.width * 0.43f, size.height * 0.48f),
                end = Offset(size.width * 0.79f, size.height * 0.72f),
                strokeWidth = 1.6f,
                cap = StrokeCap.Round,
            )
        }
    }
}
/**
 * Builds the bottom dock from uiState and registers each of its three buttons as a measured target
 * under ids "dock_script", "dock_record" and "dock_settings".
 */
@Composable
fun CaptureBottomDock(
    uiState: MainUiState,
    onRecordToggle: () -> Unit,
    onSettingsOpen: () -> Unit,
    onTargetMeasured: (InteractiveTarget) -> Unit = {},
    modifier: Modifier = Modifier,
    onScriptToggle: () -> Unit = {},
) {
    // The script button shows as selected only while the overlay is in SCRIPT mode, whatever
    // onScriptToggle does.
    val scriptSelected = uiState.overlayMode == OverlayMode.SCRIPT
    GlassPanel(modifier = modifier, radius = 30.dp) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 13.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The id string here must match the one in the hover check above, or the button would
            // be measured but never drawn as hovered.
            DockActionButton(
                label = "SCRIPT",
                selected = scriptSelected,
                hovered = uiState.hoveredTargetId == "dock_script",
                onClick = onScriptToggle,
                icon = DockIcon.SCRIPT,
                modifier = Modifier
                    .measuredAirTarget(
                        "dock_script",
                        "Teleprompter",
                        TargetAction.TOGGLE_TELEPROMPTER,
                        HoverTarget.TELEPROMPTER,
                        onTargetMeasured,
                    )
                    .testTag("script_button"),
            )

            // STARTING is checked before the saving states, and CAMERA LOADING only shows when
            // nothing else applies and no recording is running. For example, a pending photo while
            // the preview is not ready shows "SAVING…". A null result lets RecordButton pick its
            // own label.
            val recordBusyLabel = when {
                uiState.recording.phase == RecordingPhase.STARTING -> "STARTING…"
                uiState.recording.phase == RecordingPhase.STOPPING ||
                    uiState.photoCaptureInProgress ||
                    uiState.pendingPhotoCapture -> "SAVING…"
                !uiState.previewReady && !uiState.isRecording -> "CAMERA LOADING"
                else -> null
            }
            // The recording look follows recording.isCaptureInProgress, while the busy label
            // checks isRecording, so the two flags are read separately.
            RecordButton(
                enabled = uiState.canTriggerCapture,
                busyLabel = recordBusyLabel,
                recording = uiState.recording.isCaptureInProgress,
                photoMode = uiState.captureMode == CaptureMode.PHOTO,
                photoCountdown = uiState.photoCountdownRemaining,
                stopCountdown = uiState.stopCountdownRemaining,
                hovered = uiState.hoveredTargetId == "dock_record",
                onClick = onRecordToggle,
                modifier = Modifier
                    .measuredAirTarget(
                        "dock_record",
                        "Record",
                        TargetAction.TOGGLE_RECORD,
                        HoverTarget.RECORD,
                        onTargetMeasured,
                    )
                    .testTag("record_button"),
            )

            // The settings button is selected while uiState.showSettings is true, so it stays lit
            // as long as the panel is open.
            DockActionButton(
                label = "SETTINGS",
                selected = uiState.showSettings,
                hovered = uiState.hoveredTargetId == "dock_settings",
                onClick = onSettingsOpen,
                icon = DockIcon.SETTINGS,
                modifier = Modifier
                    .measuredAirTarget(
                        "dock_settings",
                        "Settings",
                        TargetAction.OPEN_SETTINGS,
                        HoverTarget.SETTINGS,
                        onTargetMeasured,
                    )
                    .testTag("settings_button"),
            )
        }
    }
}
/**
 * Shows the pause/resume and gesture-lock controls in a glass panel and registers both as measured
 * targets.
 */
@Composable
fun RecordingSafetyToolbar(
    uiState: MainUiState,
    onPauseResume: () -> Unit,
    onLock: () -> Unit,
    onUnlock: () -> Unit,
    onTargetMeasured: (InteractiveTarget) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    GlassPanel(modifier = modifier, radius = 22.dp) {
        val state = uiState.gestureCommandState
        // The transitional LOCKING and REENABLING states count as locked, so a tap during either
        // calls onUnlock and the label already reads as locked.
        val locked = state == GestureCommandState.GESTURES_LOCKED ||
            state == GestureCommandState.GESTURES_LOCKING ||
            state == GestureCommandState.GESTURES_REENABLING

        Row(
            Modifier
                .padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // measuredAirTarget comes before the padding in the chain, so the reported bounds
            // cover the whole padded pill, not just the text.
            Box(
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .clip(RoundedCornerShape(15.dp))
                    .background(Color.White.copy(alpha = 0.07f))
                    .measuredAirTarget(
                        "recording_pause_resume",
                        "Pause or resume recording",
                        TargetAction.TOGGLE_PAUSE_RESUME,
                        HoverTarget.PAUSE_RESUME,
                        onTargetMeasured,
                    )
                    .clickable(onClick = onPauseResume)
                    .testTag("pause_resume_button")
                    .padding(horizontal = 15.dp, vertical = 11.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Only the PAUSED phase shows "RESUME". Every other phase, including ones where
                // nothing is recording, shows "PAUSE".
                Text(
                    if (uiState.recording.phase == RecordingPhase.PAUSED) "RESUME" else "PAUSE",
                    color = frost,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.9.sp,
                )
            }

            // The click handler switches between onUnlock and onLock based on locked, while the
            // measured target always carries TargetAction.LOCK_GESTURES.
            Box(
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .clip(RoundedCornerShape(15.dp))
                    .background(if (locked) warm.copy(alpha = 0.20f) else aqua.copy(alpha = 0.12f))
                    .measuredAirTarget(
                        "recording_gesture_lock",
                        "Gesture Lock",
                        TargetAction.LOCK_GESTURES,
                        HoverTarget.GESTURE_LOCK,
                        onTargetMeasured,
                    )
                    .clickable(onClick = if (locked) onUnlock else onLock)
                    .testTag("gesture_lock_button")
                    .padding(horizontal = 15.dp, vertical = 11.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (locked) "GESTURES LOCKED – TAP TO ENABLE" else "GESTURE LOCK",
                    color = if (locked) warm else aqua,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.7.sp,
                )
            }
        }
    }
}
// Reports this element's bounds, normalized to the root layout size, as an interactive target.
fun Modifier.measuredAirTarget(
    id: String,
    title: String,
    action: TargetAction,
    hoverTarget: HoverTarget,
    onMeasured: (InteractiveTarget) -> Unit,
): Modifier = onGloballyPositioned { coordinates ->
    val root = coordinates.findRootCoordinates()
    // Root sizes are in pixels, the same units as boundsInRoot, so dividing one by the other gives
    // fractions of the root from 0 to 1.
    val width = root.size.width.toFloat()
    val height = root.size.height.toFloat()
    // Skips reporting before the root has a size, which avoids dividing by zero and producing NaN
    // or infinite edges.
    if (width <= 0f || height <= 0f) return@onGloballyPositioned
    val bounds = coordinates.boundsInRoot()
    // Clamping trims parts that lie off screen. For example, on a 1080-pixel-wide root, bounds
    // from 100 to 1180 become left 0.0926 and right 1.0.
    val left = (bounds.left / width).coerceIn(0f, 1f)
    val top = (bounds.top / height).coerceIn(0f, 1f)
    val right = (bounds.right / width).coerceIn(0f, 1f)
    val bottom = (bounds.bottom / height).coerceIn(0f, 1f)
    // An element that is fully off screen collapses after clamping. For example, bounds from 1200
    // to 1300 on a 1080 root both become 1.0, so nothing is reported.
    if (right <= left || bottom <= top) return@onGloballyPositioned
    // This runs every time the global position changes, so the same id can be reported many times
    // and the receiver has to handle repeats.
    onMeasured(
        InteractiveTarget(
            id,
            title,
            NormalizedRect(left, top, right, bottom),
            action,
            hoverTarget,
        ),
    )
}

/**
 * Chooses which drawing DockActionButton's canvas makes. Each value has its own branch in the
 * exhaustive when.
 */
private enum class DockIcon {
    SCRIPT,
    SETTINGS
}
