/*
 * Shared overlay colors plus GlassPanel, a rounded container that shows content on a shadowed,
 * gradient-filled panel with a thin border.
 */
package com.melbelio.app.ui.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Colors are ARGB. panel's 0xd9 alpha is about 85% opaque and panelStrong's 0xf2 about 95%.
 */
val ink = Color(0xff05080d)
val frost = Color(0xfff4f7fa)
val mist = Color(0xff9faab5)
val aqua = Color(0xff78e7e0)
val aquaDeep = Color(0xff2bb9b0)
val signalRed = Color(0xffff5e6c)
val warm = Color(0xffffcf7d)
val panel = Color(0xd914181e)
val panelStrong = Color(0xf214181e)
/**
 * Translucent white, used as GlassPanel's one-dp border.
 */
val hairline = Color(0x24ffffff)

@Composable
fun GlassPanel(
    modifier: Modifier = Modifier,
    radius: Dp,
    content: @Composable BoxScope.() -> Unit,
) {
    // The shadow, gradient fill and border all use this one shape, so their corners line up.
    val shape = RoundedCornerShape(radius)
    // The caller's modifier comes first in the chain. The shadow, gradient and border follow in
    // that order, so the border draws on top of the fill.
    Box(
        modifier
            .shadow(18.dp, shape, ambientColor = Color.Black.copy(alpha = 0.76f), spotColor = Color.Black.copy(alpha = 0.76f))
            .background(
                Brush.verticalGradient(listOf(Color(0xed232a33), Color(0xd8090d13))),
                shape,
            )
            .border(1.dp, hairline, shape),
    ) { content() }
}
