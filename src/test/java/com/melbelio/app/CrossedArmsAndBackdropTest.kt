/*
 * Tests two vision paths through MainViewModel: a crossed-arms pose advances the virtual backdrop,
 * and a segmenter category mask becomes an alpha mask. Every test starts from a fresh
 * readyViewModel made when the class is instantiated.
 */
package com.melbelio.app

import android.graphics.Bitmap
import com.google.mediapipe.tasks.vision.imagesegmenter.ImageSegmenter
import com.melbelio.app.ui.VirtualBackground
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrossedArmsAndBackdropTest {
    private val viewModel = readyViewModel()

    @Test
    fun crossedArmsCycleTheBackdropOncePerPose() {
        // Runs the clock on for 1.5 s before any pose is shown.
        advance(1_500)
        // The left hand's palm lies to the right of the right hand's.
        val crossed = listOf("Left" to hand(0.6f, 0.5f), "Right" to hand(0.4f, 0.5f))
        // Three frames (120 ms) of the pose are not enough; the fourth frame moves the backdrop
        // from NONE to STUDIO, and ten more frames of the same pose leave it there, so one held
        // pose changes it only once.
        viewModel.feed(3, crossed)
        assertEquals(VirtualBackground.NONE, viewModel.uiState.value.selectedVirtualBackground)
        viewModel.feed(1, crossed)
        assertEquals(VirtualBackground.STUDIO, viewModel.uiState.value.selectedVirtualBackground)
        viewModel.feed(10, crossed)
        assertEquals(VirtualBackground.STUDIO, viewModel.uiState.value.selectedVirtualBackground)
    }

    @Test
    fun segmenterMaskReachesTheBackdropUntilTheCameraIsChosen() {
        viewModel.onVirtualBackgroundSelected(VirtualBackground.LOFT)
        // Alternating categories 1 and 0 over a 4 x 4 mask: pixel (0,0) reads category 1 and comes
        // out opaque (alpha 255), pixel (1,0) reads 0 and comes out transparent (alpha 0).
        ImageSegmenter.queueCategoryMask(4, 4, ByteArray(16) { if (it % 2 == 0) 1 else 0 })
        viewModel.feed(1, emptyList())
        val mask = viewModel.uiState.value.virtualBackgroundMask
        assertNotNull(mask)
        assertEquals(0, mask!!.getPixel(1, 0) ushr 24)
        assertEquals(255, mask.getPixel(0, 0) ushr 24)

        // Choosing NONE clears the mask, and a mask delivered afterwards is dropped rather than
        // stored.
        viewModel.onVirtualBackgroundSelected(VirtualBackground.NONE)
        assertNull(viewModel.uiState.value.virtualBackgroundMask)
        viewModel.onVirtualBackgroundMask(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        assertNull(viewModel.uiState.value.virtualBackgroundMask)
    }
}
