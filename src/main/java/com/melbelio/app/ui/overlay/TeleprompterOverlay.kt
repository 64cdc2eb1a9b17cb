/*
 * Renders a teleprompter layer over a dark vertical gradient. It has a header with the script name
 * and an optional edit button, two panels of text-size, auto-scroll and speed controls, the script
 * split into sentences in a scrolling list, and a status hint at the bottom. Every setting is
 * owned by the caller: the overlay only shows the values it is given and reports changes through
 * callbacks. A frame loop moves the list at a fixed speed while recording with auto-scroll on, or
 * by hand height from cursorY otherwise, and holds still while zooming, paused or stopping. The
 * list jumps back to its top whenever the script text or resetToken changes.
 */
package com.melbelio.app.ui.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbelio.app.recording.RecordingPhase
import com.melbelio.app.ui.TeleprompterScrollSpeed
import com.melbelio.app.ui.interaction.HoverTarget
import com.melbelio.app.ui.interaction.InteractiveTarget
import com.melbelio.app.ui.interaction.TargetAction
import kotlin.math.abs

/**
 * cursorY is read as a fraction of the height, clamped to 0..1, and null means no hand is tracked.
 * topContentOffset pushes the header, the controls and the script down by the same amount.
 */
@Composable
fun TeleprompterOverlay(
    scriptName: String,
    scriptText: String,
    cursorY: Float?,
    zoomAdjusting: Boolean,
    recordingPhase: RecordingPhase,
    resetToken: Long,
    textSizeSp: Int,
    autoScrollEnabled: Boolean,
    scrollSpeed: TeleprompterScrollSpeed,
    onTextSizeChanged: (Int) -> Unit,
    onAutoScrollEnabledChanged: (Boolean) -> Unit,
    onScrollSpeedChanged: (TeleprompterScrollSpeed) -> Unit,
    onReset: () -> Unit,
    onEditScript: () -> Unit,
    onTargetMeasured: (InteractiveTarget) -> Unit,
    modifier: Modifier = Modifier,
    editEnabled: Boolean = true,
    topContentOffset: Dp = 0.dp
) {
    val listState = rememberLazyListState()
    // These wrappers let the long-running scroll loop read the newest inputs on each frame without
    // being restarted when they change.
    val currentCursor by rememberUpdatedState(cursorY)
    val currentZoomAdjusting by rememberUpdatedState(zoomAdjusting)
    val currentPhase by rememberUpdatedState(recordingPhase)
    val currentAutoScrollEnabled by rememberUpdatedState(autoScrollEnabled)
    val currentScrollSpeed by rememberUpdatedState(scrollSpeed)
    val density = LocalDensity.current
    // A lookbehind keeps end punctuation on each sentence, so "Hi. How are you?\nGood" becomes
    // "Hi.", "How are you?" and "Good". Blank pieces, such as one from a leading newline, are
    // dropped.
    val lines = remember(scriptText) {
        scriptText.split(Regex("(?<=[.!?])\\s+|\\n+")).map(String::trim).filter(String::isNotBlank)
    }

    // Keyed on resetToken as well, so a new token rewinds to item 0, the top spacer, even when the
    // text is unchanged.
    LaunchedEffect(scriptText, resetToken) {
        listState.scrollToItem(0, 0)
    }

    // Restarts only when the list state, the text or the density change. All other inputs come
    // through the updated-state values above.
    LaunchedEffect(listState, scriptText, density) {
        // The first frame is only a baseline, so the first delta covers one frame interval rather
        // than an absolute timestamp.
        var lastFrame = withFrameNanos { nanos -> nanos }
        while (true) {
            val frame = withFrameNanos { nanos -> nanos }
            // Scroll distance is speed times elapsed seconds, which keeps the speed the same at
            // any frame rate: at 60 fps each delta is about 0.0167 s.
            val deltaSeconds = (frame - lastFrame).toFloat() / 1_000_000_000f
            lastFrame = frame
            // Zoom adjustment freezes both auto and hand scrolling.
            if (!currentZoomAdjusting) {
                when {
                    // Auto-scroll comes first in the when, so the hand is ignored while it runs.
                    // The speed is converted from dp to pixels with the current density.
                    currentPhase == RecordingPhase.ACTIVE && currentAutoScrollEnabled -> {
                        val speedPx = with(density) { currentScrollSpeed.dpPerSecond.dp.toPx() }
                        listState.scrollBy(speedPx * deltaSeconds)
                    }
                    // Paused and stopping hold the position. Because this branch comes before the
                    // cursor branch, it also blocks hand scrolling.
                    currentPhase == RecordingPhase.PAUSED || currentPhase == RecordingPhase.STOPPING -> Unit
                    // Reached when idle, or when active with auto-scroll off.
                    currentCursor != null -> {
                        // Hand height outside the dead zone scrolls, faster toward the edges.
                        val y = currentCursor!!.coerceIn(0f, 1f)
                        val offset = y - 0.5f
                        // Example: cursor 0.9 gives offset 0.4 and magnitude (0.4 - 0.1) / 0.4 =
                        // 0.75. Cursor 0.55 gives a negative value that clamps to 0, so nothing
                        // moves. Cursor 0 or 1 gives the full magnitude of 1.
                        val magnitude = ((abs(offset) - SCROLL_DEAD_ZONE) / (0.5f - SCROLL_DEAD_ZONE))
                            .coerceIn(0f, 1f)
                        // A hand below the middle (y > 0.5) scrolls forward toward later lines,
                        // and a hand above it scrolls back.
                        val direction = when {
                            offset > 0f -> 1f
                            offset < 0f -> -1f
                            else -> 0f
                        }
                        // Squaring softens the response near the dead zone. With cursor 0.9, 0.75
                        // squared is 0.5625, times 430 dp/s, which is about 242 dp/s forward.
                        listState.scrollBy(direction * magnitude * magnitude *
                            with(density) { MAX_HAND_SCROLL_SPEED_DP.dp.toPx() } * deltaSeconds)
                    }
                }
            }
        }
    }

    // The gradient is darkest at the top and bottom edges and a steady 0.62 alpha across the
    // middle, behind the script.
    Box(
        modifier = modifier
            .background(
                Brush.verticalGradient(
                    0f to Color.Black.copy(alpha = 0.82f),
                    0.16f to Color.Black.copy(alpha = 0.46f),
                    0.32f to Color.Black.copy(alpha = 0.62f),
                    0.68f to Color.Black.copy(alpha = 0.62f),
                    0.84f to Color.Black.copy(alpha = 0.48f),
                    1f to Color.Black.copy(alpha = 0.86f)
                )
            )
            .testTag("teleprompter_overlay")
    ) {
        // The header and the controls are separate TopCenter children placed only by their top
        // paddings, so HEADER_TOP and CONTROLS_TOP must stay far enough apart to avoid overlap.
        Row(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .fillMaxWidth()
                .padding(start = 20.dp, top = HEADER_TOP + topContentOffset, end = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // weight with fill = false lets a long name shrink and ellipsize, leaving room for the
            // edit button.
            Text(
                "TELEPROMPTER \u00B7 ${scriptName.uppercase()}",
                color = aqua,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.7.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false)
            )
            // The edit pill reports itself through measuredAirTarget. It sits before padding in
            // the chain, so it sees the padded pill.
            if (editEnabled) {
                Text(
                    "EDIT SCRIPT",
                    color = frost,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.1.sp,
                    modifier = Modifier
                        .background(Color.Black.copy(alpha = 0.34f), RoundedCornerShape(999.dp))
                        .measuredAirTarget(
                            "edit_script",
                            "Edit script",
                            TargetAction.EDIT_SCRIPT,
                            HoverTarget.EDIT_SCRIPT,
                            onTargetMeasured
                        )
                        .clickable(onClick = onEditScript)
                        .testTag("edit_script_button")
                        .padding(horizontal = 14.dp, vertical = 9.dp)
                )
            }
        }

        TeleprompterControls(
            textSizeSp = textSizeSp,
            autoScrollEnabled = autoScrollEnabled,
            scrollSpeed = scrollSpeed,
            onTextSizeChanged = onTextSizeChanged,
            onAutoScrollEnabledChanged = onAutoScrollEnabledChanged,
            onScrollSpeedChanged = onScrollSpeedChanged,
            onReset = onReset,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .fillMaxWidth()
                .padding(start = 20.dp, top = CONTROLS_TOP + topContentOffset, end = 20.dp)
        )

        // A script that is empty or only whitespace leaves no lines, and a placeholder is shown
        // instead of the list.
        if (lines.isEmpty()) {
            Text(
                "Add a script to begin",
                color = frost,
                fontSize = 26.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.align(Alignment.Center)
            )
        } else {
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .padding(start = 34.dp, end = 104.dp, top = SCRIPT_TOP + topContentOffset, bottom = SCRIPT_BOTTOM),
                verticalArrangement = Arrangement.spacedBy(28.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The top spacer sets the first line below the list's top edge. The large bottom
                // spacer lets the last line scroll well up instead of stopping at the bottom edge.
                item { Spacer(Modifier.height(92.dp)) }
                // Tapping any line also opens the editor, but only when editEnabled is set.
                items(lines) { line ->
                    Text(
                        line,
                        color = frost,
                        fontSize = textSizeSp.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.clickable(enabled = editEnabled, onClick = onEditScript)
                    )
                }
                item { Spacer(Modifier.height(360.dp)) }
            }
        }

        // The checks run in order: zoom wins over every phase, then active with auto-scroll,
        // paused, stopping, active without auto-scroll, and finally the idle hand hint. Only
        // active auto-scroll is shown in aqua.
        Text(
            text = if (zoomAdjusting) "ZOOM ACTIVE - RELEASE TO RESUME SCRIPT" else when {
                recordingPhase == RecordingPhase.ACTIVE && autoScrollEnabled ->
                    "AUTO SCROLL - ${scrollSpeed.label.uppercase()}"
                recordingPhase == RecordingPhase.PAUSED -> "RECORDING PAUSED - SCRIPT POSITION HELD"
                recordingPhase == RecordingPhase.STOPPING -> "STOPPING - SCRIPT POSITION HELD"
                recordingPhase == RecordingPhase.ACTIVE -> "AUTO SCROLL OFF"
                else -> "HOLD SCRIPT TO EDIT - HAND UP / DOWN TO SCROLL"
            },
            color = if (zoomAdjusting) warm else if (recordingPhase == RecordingPhase.ACTIVE && autoScrollEnabled) aqua else mist,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.1.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(start = 24.dp, end = 24.dp, bottom = HINT_BOTTOM)
        )
    }
}

/**
 * The size buttons pass textSizeSp plus or minus TEXT_SIZE_STEP_SP straight to the caller. Any
 * limit on the size is up to the callback, not this code.
 */
@Composable
private fun TeleprompterControls(
    textSizeSp: Int,
    autoScrollEnabled: Boolean,
    scrollSpeed: TeleprompterScrollSpeed,
    onTextSizeChanged: (Int) -> Unit,
    onAutoScrollEnabledChanged: (Boolean) -> Unit,
    onScrollSpeedChanged: (TeleprompterScrollSpeed) -> Unit,
    onReset: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(7.dp)) {
        GlassPanel(radius = 20.dp) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TeleprompterControlButton("A-", { onTextSizeChanged(textSizeSp - TEXT_SIZE_STEP_SP) }, "teleprompter_text_decrease")
                TeleprompterControlButton("RESET", onReset, "teleprompter_reset")
                Text("${textSizeSp}sp", color = frost, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 4.dp))
                TeleprompterControlButton("A+", { onTextSizeChanged(textSizeSp + TEXT_SIZE_STEP_SP) }, "teleprompter_text_increase")
                Spacer(Modifier.weight(1f))
                // The toggle sends the inverse of the value it was given, and the new state
                // appears only when the caller passes it back.
                TeleprompterControlButton(
                    label = if (autoScrollEnabled) "AUTO ON" else "AUTO OFF",
                    onClick = { onAutoScrollEnabledChanged(!autoScrollEnabled) },
                    tag = "teleprompter_auto_scroll",
                    active = autoScrollEnabled
                )
            }
        }
        GlassPanel(radius = 18.dp) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 7.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // One equal-width button for each enum entry, in declaration order. Its test tag
                // uses the lowercased entry name, and the button matching scrollSpeed is
                // highlighted.
                TeleprompterScrollSpeed.entries.forEach { speed ->
                    TeleprompterControlButton(
                        label = speed.label.uppercase(),
                        onClick = { onScrollSpeedChanged(speed) },
                        tag = "teleprompter_speed_${speed.name.lowercase()}",
                        modifier = Modifier.weight(1f),
                        active = scrollSpeed == speed
                    )
                }
            }
        }
    }
}

/**
 * A rounded, clickable label. active switches both the fill and the text colour to aqua.
 */
@Composable
private fun TeleprompterControlButton(
    label: String,
    onClick: () -> Unit,
    tag: String,
    modifier: Modifier = Modifier,
    active: Boolean = false
) {
    Box(
        modifier = modifier
            .background(
                if (active) aqua.copy(alpha = 0.18f) else Color.White.copy(alpha = 0.06f),
                RoundedCornerShape(12.dp)
            )
            .clickable(onClick = onClick)
            .testTag(tag)
            .padding(horizontal = 11.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            label,
            color = if (active) aqua else frost,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.7.sp
        )
    }
}

/**
 * Half-width of the still band around the centre, in cursor units, so hand heights from 0.4 to 0.6
 * do not scroll.
 */
private const val SCROLL_DEAD_ZONE = 0.10f
/**
 * The hand-scroll speed in dp per second, reached only at cursor 0 or 1.
 */
private const val MAX_HAND_SCROLL_SPEED_DP = 430f
private const val TEXT_SIZE_STEP_SP = 2
/**
 * Top offsets below the status bar, before topContentOffset is added. The script list starts below
 * both the header and the controls.
 */
private val HEADER_TOP = 62.dp
private val CONTROLS_TOP = 100.dp
private val SCRIPT_TOP = 222.dp
private val SCRIPT_BOTTOM = 184.dp
/**
 * The bottom hint sits above the navigation bar by this amount.
 */
private val HINT_BOTTOM = 162.dp
