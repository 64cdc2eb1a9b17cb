/*
 * Shows a modal bottom sheet where the user picks a virtual backdrop or keeps the real camera
 * background. The picker holds no selection state of its own: it draws highlights from the
 * `selected` argument and reports taps through `onSelected`, so the caller must pass the new value
 * back for the highlight to move. Tapping an option does not close the sheet; closing happens only
 * through `onDismiss`. A full-width camera row maps to `VirtualBackground.NONE`, and four image
 * cards, two per row, map to STUDIO, NATURE, PODCAST and LOFT.
 */
package com.melbelio.app.ui.overlay

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melbelio.app.ui.VirtualBackground

/**
 * The opt-in is required because `ModalBottomSheet` is an experimental Material3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VirtualBackgroundPicker(
    selected: VirtualBackground,
    onSelected: (VirtualBackground) -> Unit,
    onDismiss: () -> Unit,
) {
    // A dismiss request is forwarded unchanged and never alters the selection, so the caller keeps
    // whichever backdrop was last chosen.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = ink,
        contentColor = frost,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("VIRTUAL BACKDROPS", color = aqua, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
            Text("Keep your framing. Change the scene.", color = frost, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(
                "This is a live green-screen effect: your camera stays in front of the scene. " +
                    "Choose a backdrop before or during recording, then air-tap the backdrop button again to switch.",
                color = mist,
                fontSize = 12.sp,
                lineHeight = 17.sp,
            )

            // This row is the only way back to `VirtualBackground.NONE`, which means no virtual
            // backdrop and the camera's own surroundings.
            BackgroundOffOption(
                selected = selected == VirtualBackground.NONE,
                onClick = { onSelected(VirtualBackground.NONE) },
            )

            // Each card has weight 1f, so the two cards split the row evenly after the 10dp gap.
            // For example, a 400dp sheet minus 40dp of side padding leaves 360dp, and minus the
            // gap that gives each card 175dp.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                BackgroundCard(
                    background = VirtualBackground.STUDIO,
                    selected = selected == VirtualBackground.STUDIO,
                    onClick = { onSelected(VirtualBackground.STUDIO) },
                    modifier = Modifier.weight(1f),
                )
                BackgroundCard(
                    background = VirtualBackground.NATURE,
                    selected = selected == VirtualBackground.NATURE,
                    onClick = { onSelected(VirtualBackground.NATURE) },
                    modifier = Modifier.weight(1f),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                BackgroundCard(
                    background = VirtualBackground.PODCAST,
                    selected = selected == VirtualBackground.PODCAST,
                    onClick = { onSelected(VirtualBackground.PODCAST) },
                    modifier = Modifier.weight(1f),
                )
                BackgroundCard(
                    background = VirtualBackground.LOFT,
                    selected = selected == VirtualBackground.LOFT,
                    onClick = { onSelected(VirtualBackground.LOFT) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * Shows the selected state three ways: a 16% aqua tint, an aqua border, and a label that reads
 * "ON" instead of "USE". The test tag is the fixed string "background_camera".
 */
@Composable
private fun BackgroundOffOption(selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(17.dp)
    // Modifier order matters here. `clip` comes before `background` so the fill follows the
    // rounded shape. `clickable` comes before `padding` so the padded area is part of the tap
    // target. The final `padding` only insets the content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (selected) aqua.copy(alpha = 0.16f) else panel)
            .border(1.dp, if (selected) aqua else hairline, shape)
            .clickable(onClick = onClick)
            .testTag("background_camera")
            .padding(horizontal = 15.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("CAMERA BACKGROUND", color = frost, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text("Use the space you are in", color = mist, fontSize = 10.sp)
        }
        Text(
            if (selected) "ON" else "USE",
            color = if (selected) aqua else mist,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp,
        )
    }
}

/**
 * Unlike the camera row, the card's fill always stays `panel`, so selection shows only through the
 * aqua border and the "SELECTED" badge. The `modifier` argument is applied first, which lets the
 * caller's weight set the width while the height is fixed at 152dp.
 */
@Composable
private fun BackgroundCard(
    background: VirtualBackground,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(18.dp)
    // The test tag comes from the enum constant's name in lower case, so STUDIO yields
    // "background_studio".
    Box(
        modifier = modifier
            .height(152.dp)
            .clip(shape)
            .background(panel)
            .border(1.dp, if (selected) aqua else hairline, shape)
            .clickable(onClick = onClick)
            .testTag("background_${background.name.lowercase()}"),
        contentAlignment = Alignment.TopStart,
    ) {
        // `Crop` scales the artwork to cover the whole 152dp-tall card while keeping its aspect
        // ratio, trimming whichever edges overflow.
        Image(
            painter = painterResource(background.artworkRes),
            contentDescription = "${background.label} backdrop",
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
        )
        // Children of a Box draw in order, so this 26% black layer sits over the image and under
        // the text, keeping the light label readable on bright artwork.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(Color.Black.copy(alpha = 0.26f)),
        )
        // The card shows `shortLabel`, while the image's content description uses the longer
        // `label`.
        Text(
            background.shortLabel,
            modifier = Modifier.align(Alignment.BottomStart).padding(11.dp),
            color = frost,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.9.sp,
        )
        // The outer 9dp padding comes before `clip`, so it acts as a margin from the card corner.
        // The 999dp radius exceeds half the badge height, which turns the badge into a pill, and
        // the inner padding sits inside the aqua fill.
        if (selected) {
            Text(
                "SELECTED",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(9.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(aqua)
                    .padding(horizontal = 7.dp, vertical = 4.dp),
                color = ink,
                fontSize = 8.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.6.sp,
            )
        }
    }
}
