/*
 * Offers the shared helpers that let ViewModel tests run without a device or camera: a ready
 * ViewModel, a Robolectric clock step, a fake RGBA frame and a synthetic hand pose. feed ties them
 * together: for each frame it moves the clock on, queues the given hands for MediaPipe's
 * HandLandmarker, and passes a FakeFrame to processFrame as a front-camera frame. Anything
 * scheduled on the main looper, such as countdowns, runs only when advance or feed moves the
 * clock.
 */
package com.melbelio.app

import android.app.Application
import android.graphics.Rect
import android.os.Looper
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.test.core.app.ApplicationProvider
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker
import com.melbelio.app.ui.MainViewModel
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.time.Duration

/**
 * With 40 ms between frames, N frames of feed cover N x 40 ms of clock time, for example 15 frames
 * for 600 ms.
 */
const val FRAME_STEP_MS = 40L

fun application(): Application = ApplicationProvider.getApplicationContext()

/** A ViewModel with the camera granted and its preview ready, past the first-run tutorial. */
fun readyViewModel(): MainViewModel = MainViewModel(application()).apply {
    // Permission first, then preview readiness, then dismissing the tutorial, so tests start with
    // capture allowed and no overlay in the way.
    onPermissionResult(true)
    onPreviewReadyChanged(true)
    onTutorialDismissed()
}

/** Lets the main looper, and the clock with it, run on by the given time. */
fun advance(ms: Long) {
    // idleFor runs every main-looper task that falls due within the given time, advancing the
    // clock as it goes.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}

/** An RGBA camera frame of the size HandTracker copies into its bitmap. */
class FakeFrame(private val size: Int = 4) : ImageProxy {
    private val plane = object : ImageProxy.PlaneProxy {
        override fun getRowStride() = size * 4
        override fun getPixelStride() = 4
        override fun getBuffer(): ByteBuffer = pixels
    }
    private val pixels = ByteBuffer.allocateDirect(size * size * 4)
    private var crop = Rect(0, 0, size, size)
    override fun close() = Unit
    override fun getCropRect() = crop
    /**
     * A null crop keeps the current crop rather than clearing it.
     */
    override fun setCropRect(rect: Rect?) { crop = rect ?: crop }
    override fun getFormat() = android.graphics.PixelFormat.RGBA_8888
    override fun getHeight() = size
    override fun getWidth() = size
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(plane)
    override fun getImageInfo(): ImageInfo = object : ImageInfo {
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        override fun getTimestamp() = 0L
        override fun getRotationDegrees() = 0
        override fun populateExifData(exifBuilder: ExifData.Builder) = Unit
    }
    override fun getImage() = null
}

/**
 * 21 landmarks of an upright hand whose index tip is at (x, y); the thumb tip touches it when
 * pinched and stands well apart otherwise.
 */
fun hand(x: Float, y: Float, pinched: Boolean = false, wristX: Float = x): List<NormalizedLandmark> {
    // Landmark indices follow MediaPipe's hand model: 0 is the wrist, 4 the thumb tip, 5, 9 and 17
    // the palm knuckles, and 8 the index tip; the other points sit just below the tip.
    val points = MutableList(21) { NormalizedLandmark.create(x, y + 0.05f, 0f) }
    points[0] = NormalizedLandmark.create(wristX, y + 0.15f, 0f)
    // Pinched, the thumb tip is 0.01 from the index tip; open, it is about 0.082 away (0.08
    // across, 0.02 down).
    points[4] = if (pinched) NormalizedLandmark.create(x - 0.01f, y, 0f) else NormalizedLandmark.create(x - 0.08f, y + 0.02f, 0f)
    points[5] = NormalizedLandmark.create(x - 0.03f, y + 0.06f, 0f)
    points[8] = NormalizedLandmark.create(x, y, 0f)
    points[9] = NormalizedLandmark.create(x, y + 0.06f, 0f)
    points[17] = NormalizedLandmark.create(x + 0.05f, y + 0.07f, 0f)
    return points
}

/** Shows the tracker the given hands for each of `frames` camera frames, FRAME_STEP_MS apart. */
fun MainViewModel.feed(frames: Int, hands: List<Pair<String, List<NormalizedLandmark>>>) {
    repeat(frames) {
        advance(FRAME_STEP_MS)
        HandLandmarker.queueHands(hands)
        // The clock is moved on before each frame, so frame timestamps grow by FRAME_STEP_MS and
        // time-based detectors see real spacing.
        processFrame(FakeFrame(), isFrontCamera = true)
    }
}
