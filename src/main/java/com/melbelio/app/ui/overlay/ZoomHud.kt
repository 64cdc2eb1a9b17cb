/*
 * Draws a vertical zoom control showing the current ratio, a status label taken from the gesture
 * state, a track with a knob, and a reset button. ZoomHud clamps the incoming ratio to the range
 * from 1 to the maximum and animates it with a spring. It then turns the animated value into a
 * 0..1 progress that places the knob drawn by ZoomTrack. When touchExpanded is true, ZoomTrack
 * turns vertical drags back into ratios and passes them out through onRatioChanged; otherwise the
 * track only displays. The caller owns the ratio and must pass the new value back in for the
 * display to move.
 */
package com.melbelio.app.ui.overlay

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbelio.app.gesture.ZoomDirection
import com.melbelio.app.gesture.ZoomGestureState
import java.util.Locale

@Composable
fun ZoomHud(
    actualRatio: Float,
    maximumRatio: Float,
    gestureState: ZoomGestureState,
    touchExpanded: Boolean,
    onRatioChanged: (Float) -> Unit,
    onReset: () -> Unit,
) {
    // A maximum below 1 is raised to 1, so the coerceIn range on the next line is never empty,
    // which would make coerceIn throw.
    val maximum = maximumRatio.coerceAtLeast(1f)
    val clampedRatio = actualRatio.coerceIn(1f, maximum)
    // The text and the knob follow this animated value, so they glide to a new ratio rather than
    // jump; callbacks still report exact ratios.
    val displayedRatio by animateFloatAsState(
        targetValue = clampedRatio,
        animationSpec = spring(dampingRatio = 0.88f, stiffness = 260f),
        label = "actual-zoom",
    )
    // With a maximum of 1 the division would be by zero, so progress is pinned at 0. Otherwise,
    // for example, a displayed 2.5 with maximum 4 gives 1.5 / 3 = 0.5.
    val progress = if (maximum <= 1f) {
        0f
    } else {
        ((displayedRatio - 1f) / (maximum - 1f)).coerceIn(0f, 1f)
    }
    GlassPanel(
        modifier = Modifier.width(86.dp),
        radius = 28.dp,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // For Holding, progress is shown as a percent truncated by toInt, so 0.425 reads
            // "42%".
            val label = when (gestureState) {
                is ZoomGestureState.Holding -> "${(gestureState.progress.coerceIn(0f, 1f) * 100).toInt()}%"
                is ZoomGestureState.Adjusting -> when (gestureState.direction) {
                    ZoomDirection.IN -> "ZOOM IN"
                    ZoomDirection.OUT -> "ZOOM OUT"
                    ZoomDirection.STEADY -> "HOLD"
                }
                ZoomGestureState.Idle -> if (touchExpanded) "DRAG" else "ZOOM"
            }
            Text(
                text = label,
                color = if (gestureState is ZoomGestureState.Adjusting) warm else aqua,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.1.sp,
                textAlign = TextAlign.Center,
            )
            // Locale.US keeps a dot as the decimal separator whatever the device locale; a
            // displayed 2.46 reads "2.5×".
            Text("%.1f×".format(Locale.US, displayedRatio), color = frost, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            ZoomTrack(
                progress = progress,
                maximumRatio = maximum,
                enabled = touchExpanded,
                onRatioChanged = onRatioChanged,
                modifier = Modifier
                    .width(54.dp)
                    .height(250.dp)
                    .testTag("zoom_slider"),
            )
            Box(
                modifier = Modifier
                    .background(Color.White.copy(alpha = 0.06f), RoundedCornerShape(999.dp))
                    .border(1.dp, hairline, RoundedCornerShape(999.dp))
                    .clickable(onClick = onReset)
                    .testTag("zoom_reset_button")
                    .padding(horizontal = 10.dp, vertical = 7.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("1×", color = frost, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
private fun ZoomTrack(
    progress: Float,
    maximumRatio: Float,
    enabled: Boolean,
    onRatioChanged: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    val inputModifier = if (enabled) {
        // Keying pointerInput on maximumRatio restarts the gesture handler when the maximum
        // changes, so update never maps with an old maximum.
        modifier.pointerInput(maximumRatio) {
            // Maps the touch height to a ratio: bottom is 1x, top is the maximum.
            fun update(y: Float) {
                // Touches above or below the canvas clamp to the ends. For example, y = 62.5 on a
                // height of 250 gives progress 0.75, and with maximum 5 the ratio is 1 + 0.75 × 4
                // = 4.
                val nextProgress = (1f - y / size.height).coerceIn(0f, 1f)
                onRatioChanged(1f + nextProgress * (maximumRatio - 1f))
            }
            // onDragStart reports the first touch point, so the ratio jumps to the finger before
            // any movement. Each later change is consumed so enclosing handlers do not also act on
            // the drag.
            detectDragGestures(
                onDragStart = { update(it.y) },
                onDrag = { change, _ ->
                    change.consume()
                    update(change.position.y)
                },
            )
        }
    } else {
        modifier
    }
    Canvas(modifier = inputModifier) {
        val x = size.width * 0.5f
        // The track is inset by 6% at each end, so a knob at progress 0 or 1 sits inside the
        // canvas rather than on its edge.
        val trackTop = size.height * 0.06f
        val trackBottom = size.height * 0.94f
        // On a height of 250 the track runs from 15 to 235, so progress 0.5 puts the knob at 235 −
        // 220 × 0.5 = 125.
        val knobY = trackBottom - (trackBottom - trackTop) * progress.coerceIn(0f, 1f)
        drawLine(
            color = Color.White.copy(alpha = 0.16f),
            start = Offset(x, trackTop),
            end = Offset(x, trackBottom),
            strokeWidth = 8f,
            cap = StrokeCap.Round,
        )
        // This filled segment runs from the knob down to the bottom, so its length shows progress.
        // Its colour marks whether dragging is enabled.
        drawLine(
            color = if (enabled) aqua else warm,
            start = Offset(x, knobY),
            end = Offset(x, trackBottom),
            strokeWidth = 8f,
            cap = StrokeCap.Round,
        )
        // The five ticks mark progress in quarters of the track, not fixed ratio values.
        repeat(5) { index ->
            val y = trackTop + (trackBottom - trackTop) * (index / 4f)
            drawLine(
                color = Color.White.copy(alpha = 0.22f),
                start = Offset(x + 9f, y),
                end = Offset(x + 18f, y),
                strokeWidth = 1.5f,
            )
        }
        // The circles are drawn in order: a light disc first, then a smaller centre dot, then an
        // outer ring when enabled.
        drawCircle(frost, radius = 11f, center = Offset(x, knobY))
        drawCircle(if (enabled) aquaDeep else warm, radius = 5f, center = Offset(x, knobY))
        if (enabled) {
            drawCircle(aqua.copy(alpha = 0.3f), radius = 17f, center = Offset(x, knobY), style = Stroke(width = 2f))
        }
    }
}
