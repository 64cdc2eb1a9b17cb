/*
 * Draws backdrop artwork that fills the canvas, with a hole cut where the person mask is opaque.
 * Nothing is drawn when the background is NONE or the mask is null. The mask is converted again
 * only when a new Bitmap instance arrives.
 */
package com.melbelio.app.ui.overlay

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.melbelio.app.ui.VirtualBackground
import kotlin.math.roundToInt

@Composable
fun VirtualBackgroundLayer(
    background: VirtualBackground,
    personMask: Bitmap?,
    modifier: Modifier = Modifier,
) {
    if (background == VirtualBackground.NONE || personMask == null) return
    val bitmap = ImageBitmap.imageResource(background.artworkRes)
    val mask = remember(personMask) { personMask.asImageBitmap() }
    Canvas(
        modifier
            .graphicsLayer {
                // Offscreen compositing keeps the DstOut cut limited to this layer, so content
                // below it is not erased.
                compositingStrategy = CompositingStrategy.Offscreen
            },
    ) {
        // Each size is at least one pixel, so the scale ratios and dstSize stay positive.
        val outputWidth = size.width.roundToInt().coerceAtLeast(1)
        val outputHeight = size.height.roundToInt().coerceAtLeast(1)
        // The larger ratio makes the artwork cover the canvas. For a 1080x1920 canvas and
        // 1000x1000 artwork, the scale is 1.92, the drawn size is 1920x1920 and offsetX is -420.
        val outputScale = kotlin.math.max(
            outputWidth / bitmap.width.toFloat(),
            outputHeight / bitmap.height.toFloat(),
        )
        val scaledWidth = (bitmap.width * outputScale).roundToInt()
        val scaledHeight = (bitmap.height * outputScale).roundToInt()
        val offsetX = (outputWidth - scaledWidth) / 2
        val offsetY = (outputHeight - scaledHeight) / 2
        // The negative offset centers the overflow and crops it evenly. The mask is then stretched
        // to the full output size, with no such crop.
        drawImage(
            image = bitmap,
            dstOffset = IntOffset(offsetX, offsetY),
            dstSize = IntSize(scaledWidth, scaledHeight),
            filterQuality = FilterQuality.Medium,
        )
        // Cut the person mask out of the backdrop.
        drawImage(
            image = mask,
            dstSize = IntSize(outputWidth, outputHeight),
            blendMode = BlendMode.DstOut,
            filterQuality = FilterQuality.Medium,
        )
    }
}
