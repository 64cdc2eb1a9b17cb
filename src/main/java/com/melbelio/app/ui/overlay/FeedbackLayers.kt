/*
 * Draws two gesture feedback overlays: a cursor marker at the tracked position and a highlight
 * over the hovered target. Both take positions as fractions of the canvas and scale them by its
 * width and height at draw time. The cursor's colour, sizes and hold ring follow the zoom state
 * and the pinch and tracking flags in MainUiState.
 */
package com.melbelio.app.ui.overlay

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size as ComposeSize
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.min

import com.melbelio.app.gesture.ZoomGestureState
import com.melbelio.app.ui.GestureCommandState
import com.melbelio.app.ui.MainUiState
import com.melbelio.app.ui.interaction.InteractiveTarget

@Composable
fun CursorFeedbackLayer(
    uiState: MainUiState,
    modifier: Modifier = Modifier
) {
    // With either coordinate missing the composable returns early, so no cursor is drawn.
    val x = uiState.cursorX ?: return
    val y = uiState.cursorY ?: return
    // The cursor is hidden while air gestures are off, commands are not enabled, or any settings,
    // picker, library or editor panel is open.
    if (
        !uiState.airGesturesEnabled ||
        uiState.gestureCommandState != GestureCommandState.GESTURES_ENABLED ||
        uiState.showSettings ||
        uiState.showBackgroundPicker ||
        uiState.showScriptLibrary ||
        uiState.showScriptEditor
    ) {
        return
    }

    Canvas(modifier = modifier) {
        // For example, x = 0.5 on a 1000 px wide canvas puts the centre at 500 px.
        val center = Offset(size.width * x, size.height * y)
        val zoomGestureState = uiState.zoomGestureState
        val accent = when (zoomGestureState) {
            is ZoomGestureState.Adjusting -> warm
            is ZoomGestureState.Holding -> aqua
            ZoomGestureState.Idle -> frost
        }
        // A pinch enlarges the core from 7 to 9 px and the outline ring from 17 to 23 px.
        val core = if (uiState.pinchActive) 9f else 7f
        drawCircle(Color.Black.copy(alpha = 0.24f), radius = 28f, center = center)
        drawCircle(
            color = accent.copy(alpha = if (uiState.trackingLost) 0.42f else 0.94f),
            radius = core,
            center = center
        )
        drawCircle(
            color = accent.copy(alpha = 0.42f),
            radius = if (uiState.pinchActive) 23f else 17f,
            center = center,
            style = Stroke(width = 2f, cap = StrokeCap.Round)
        )
        // Ring around the cursor showing how far the hold has progressed
        if (zoomGestureState is ZoomGestureState.Holding) {
            // The arc starts at the top (-90°) and sweeps clockwise, so progress 0.5 draws a half
            // ring; its 60 px box gives a 30 px radius around the 28 px shadow.
            drawArc(
                color = warm,
                startAngle = -90f,
                sweepAngle = 360f * zoomGestureState.progress.coerceIn(0f, 1f),
                useCenter = false,
                topLeft = Offset(center.x - 30f, center.y - 30f),
                size = ComposeSize(60f, 60f),
                style = Stroke(width = 3f, cap = StrokeCap.Round)
            )
        }
    }
}

@Composable
fun TargetFeedbackLayer(
    targets: List<InteractiveTarget>,
    hoveredTargetId: String?,
    modifier: Modifier = Modifier
) {
    // With no target matching the hovered id, nothing is drawn.
    val target = targets.firstOrNull { it.id == hoveredTargetId } ?: return
    Canvas(modifier = modifier) {
        val rect = target.rect
        // A 200 × 100 px target gets corners of 0.28 × 100 = 28 px.
        val radius = min(rect.width * size.width, rect.height * size.height) * 0.28f
        drawRoundRect(
            color = aqua.copy(alpha = 0.09f),
            topLeft = Offset(rect.left * size.width, rect.top * size.height),
            size = ComposeSize(rect.width * size.width, rect.height * size.height),
            cornerRadius = CornerRadius(radius)
        )
        // A stronger outline over the faint fill, with the same rect and corners.
        drawRoundRect(
            color = aqua.copy(alpha = 0.64f),
            topLeft = Offset(rect.left * size.width, rect.top * size.height),
            size = ComposeSize(rect.width * size.width, rect.height * size.height),
            cornerRadius = CornerRadius(radius),
            style = Stroke(width = 2f)
        )
    }
}
