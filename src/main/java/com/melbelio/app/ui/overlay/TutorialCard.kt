/*
 * Builds the air-controls guide card: a heading, a title and three paragraphs explaining
 * hover-to-aim, the air-tap pinch and pinch-hold zoom, closed by a single chip. Tapping the chip
 * calls onDismiss; the card keeps no state and relies on its caller to stop showing it.
 */
package com.melbelio.app.ui.overlay

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * First-run guide to the air controls; shown until dismissed, and again from settings.
 */
@Composable
internal fun TutorialCard(onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier comes before the "tutorial" tag, so placement set by the caller still
    // applies and tests find the whole panel by that tag.
    GlassPanel(modifier = modifier.testTag("tutorial"), radius = 24.dp) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            SheetHeading("AIR CONTROLS")
            Text("Aim with your index finger", color = frost, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(
                "Point at a control and the cursor follows your fingertip. Hover until it fills.",
                color = mist,
                fontSize = 13.sp,
            )
            Text(
                "Air-tap: pinch thumb and index finger together briefly to press the control under the cursor.",
                color = mist,
                fontSize = 13.sp,
            )
            // This text must stay in line with the real zoom timing: half a second of holding
            // still before vertical movement zooms.
            Text(
                "Zoom: pinch away from any control, hold still for half a second, then move up to zoom in " +
                    "and down to zoom out. Open your hand to stop.",
                color = mist,
                fontSize = 13.sp,
            )
            // selected = true draws the dismiss chip in the highlighted style so it reads as the
            // main action; StartTest clicks it by its tag.
            SheetChip(label = "Got it", selected = true, tag = "tutorial_dismiss", onClick = onDismiss)
        }
    }
}
