/*
 * Provides the shared building blocks of the overlay sheets: the modal sheet container, the
 * section heading and the pill-shaped chip used for both choices and buttons. SettingsSheet and
 * TutorialCard both build on them, so changes here restyle every sheet at once. The chip's test
 * tag is what the UI tests and the start command find on screen.
 */
package com.melbelio.app.ui.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A bottom sheet in the backdrop picker's style, its content in a scrolling column.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AppSheet(
    onDismiss: () -> Unit,
    tag: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The sheet calls onDismiss on swipe-down or scrim tap; whether it actually closes depends on
    // the caller removing it from composition.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = ink,
        contentColor = frost,
    ) {
        // Padding comes after verticalScroll, so the inset scrolls with the content instead of
        // shrinking the viewport, and the tag names the whole scrolling column.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 28.dp)
                .testTag(tag),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

/**
 * Section heading in the sheets' style.
 */
@Composable
internal fun SheetHeading(text: String) {
    Text(text, color = aqua, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
}

/**
 * A pill that reads as chosen while selected; tag names it for tests and the start command.
 */
@Composable
internal fun SheetChip(
    label: String,
    selected: Boolean,
    tag: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A 999 dp corner radius is larger than half of any chip's height, so the ends are always
    // fully rounded.
    val shape = RoundedCornerShape(999.dp)
    // Modifier order matters: clip comes first so the background, border and click ripple stay
    // inside the pill, and padding comes last so the whole padded area is clickable and filled.
    // When selected, the chip uses aqua text, a 16% aqua fill and a 72% aqua border; otherwise
    // frost text on panel with a hairline border.
    Text(
        text = label,
        color = if (selected) aqua else frost,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        modifier = modifier
            .clip(shape)
            .background(if (selected) aqua.copy(alpha = 0.16f) else panel)
            .border(1.dp, if (selected) aqua.copy(alpha = 0.72f) else hairline, shape)
            .clickable(onClick = onClick)
            .testTag(tag)
            .padding(horizontal = 14.dp, vertical = 9.dp),
    )
}
