/*
 * Turns camera frames into hand-tracking frames and an optional foreground mask for a Listener,
 * using MediaPipe hand landmarking and selfie segmentation. processFrame runs under frameLock on
 * the caller's thread: it throttles frames, builds rotated and optionally mirrored bitmaps, and
 * submits asynchronous detection and, when enabled, segmentation. Results come back through
 * handleResult and handleSegmentationResult. handleResult picks a primary hand, smooths the
 * cursor, runs pinch recognition, predicts the cursor through short tracking gaps and checks for a
 * crossed-arms toggle before emitting a HandTrackingFrame. MediaPipe errors on the GPU delegate
 * raise a flag, and the next processFrame rebuilds the landmarker on CPU. close releases both
 * models and the reused bitmap, and later frames and landmark results are then ignored.
 */
package com.melbelio.app.tracking

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.SystemClock
import android.util.Log
import androidx.camera.core.ImageProxy
import com.melbelio.app.BuildConfig
import com.melbelio.app.gesture.GestureSensitivity
import com.melbelio.app.gesture.PinchGestureRecognizer
import com.melbelio.app.gesture.PinchRecognitionState
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.framework.image.ByteBufferExtractor
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarkerResult
import com.google.mediapipe.tasks.vision.imagesegmenter.ImageSegmenter
import com.google.mediapipe.tasks.vision.imagesegmenter.ImageSegmenterResult
import java.io.Closeable
import java.nio.ByteOrder
import java.util.Locale
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.hypot

class HandTracker(
    context: Context,
    private val listener: Listener,
) : Closeable {
    /**
     * onTrackingResult and onVirtualBackgroundMask are called from the MediaPipe result callbacks.
     * onTrackerError can come from processFrame's thread, from setup inside processFrame, or from
     * the error callback, so implementations must not assume a single thread.
     */
    interface Listener {
        fun onTrackingResult(frame: HandTrackingFrame)
        fun onVirtualBackgroundMask(mask: Bitmap?)
        fun onTrackerError(message: String)
    }

    /**
     * Only the application context is kept, and it is what both MediaPipe tasks are created from.
     */
    private val appContext = context.applicationContext
    /**
     * Serialises processFrame and close, so a model cannot be closed while a frame is being
     * submitted to it and the shared bitmap is never recycled mid-copy.
     */
    private val frameLock = Any()
    /**
     * One filter per axis with identical settings. Both are fed the result timestamps, so their
     * time deltas follow the submitted frame timestamps, not callback arrival.
     */
    private val cursorFilterX = OneEuroFilter(
        minCutoff = 3.2f,
        beta = 0.7f,
        derivativeCutoff = 1f,
    )
    private val cursorFilterY = OneEuroFilter(
        minCutoff = 3.2f,
        beta = 0.7f,
        derivativeCutoff = 1f,
    )
    /**
     * Advanced exactly once per landmark result, either with a measured distance from
     * deriveInteraction or with null from buildTrackingLossSnapshot.
     */
    private val pinchRecognizer = PinchGestureRecognizer()

    /**
     * Created lazily by ensureLandmarker on the first accepted frame and replaced when a CPU
     * fallback is requested.
     */
    @Volatile
    private var handLandmarker: HandLandmarker? = null

    @Volatile
    private var imageSegmenter: ImageSegmenter? = null

    /**
     * Checked both in processFrame and in handleResult, so results already in flight when close
     * runs are dropped.
     */
    @Volatile
    private var closed = false

    @Volatile
    private var virtualBackgroundEnabled = false

    /**
     * Delegate state: forceCpuDelegate stops further GPU attempts, usingGpuDelegate records which
     * delegate the live landmarker uses, and cpuFallbackRequested is set by handleError and
     * consumed by ensureLandmarker on the next frame.
     */
    @Volatile
    private var forceCpuDelegate = false

    @Volatile
    private var usingGpuDelegate = false

    @Volatile
    private var cpuFallbackRequested = false

    /**
     * Lets ensureLandmarker, which runs on the frame thread, ask for gesture state to be cleared
     * on the result thread, which owns that state; handleResult clears the flag and resets before
     * handling the next result.
     */
    @Volatile
    private var resetGestureStateFromFrameThread = false

    /**
     * Records the camera of the most recently submitted frame. handleResult uses it to interpret
     * handedness for whatever result arrives next.
     */
    @Volatile
    private var lastInputWasFrontCamera = true

    /**
     * Once set after both delegates fail, processFrame returns at once for every later frame;
     * nothing in this class clears it.
     */
    @Volatile
    private var landmarkerUnavailable = false

    // Half of Long.MIN_VALUE so that "now - lastErrorReportedAtMs" cannot overflow.
    @Volatile
    private var lastErrorReportedAtMs = Long.MIN_VALUE / 2

    /**
     * Reused for every frame of the same size; both image builders copy out of it before MediaPipe
     * sees the pixels.
     */
    private var bitmapBuffer: Bitmap? = null
    /**
     * Gesture state below is read and written from the result-callback path (handleResult and the
     * methods it calls), not under frameLock. resetGestureState returns it to its initial values.
     */
    private var smoothedCursor: CursorPosition? = null
    private var cursorVelocity = 0f
    private var lastCursorDeltaX = 0f
    private var lastCursorDeltaY = 0f
    private var lastPinchDistanceNormalized: Float? = null
    /**
     * Last timestamp handed to MediaPipe; used both for the frame throttle and to keep timestamps
     * strictly increasing.
     */
    private var lastSubmittedTimestampMs = 0L
    private var lastTrackedTimestampMs = 0L
    private var lastSegmentationRequestAtMs = 0L
    /**
     * Handedness of the last hand that produced a cursor, so selectPrimaryHand keeps following
     * that hand when two are visible.
     */
    private var preferredHandedness: String? = null
    /**
     * Crossed-arms detection: a run counter capped at CROSSED_ARMS_CONFIRM_FRAMES, a latch that
     * allows one toggle per continuous pose, and the time of the last toggle for the cooldown.
     */
    private var crossedArmsLatched = false
    private var crossedArmsFrames = 0
    private var lastCrossedArmsToggleMs = 0L
    private var lastFrameLogTimestampMs = 0L

    /**
     * Zeroing lastSegmentationRequestAtMs makes the next accepted frame eligible for segmentation
     * at once. Disabling sends a null mask to clear any shown mask but leaves an existing
     * segmenter open until close.
     */
    fun setVirtualBackgroundEnabled(enabled: Boolean) {
        virtualBackgroundEnabled = enabled
        lastSegmentationRequestAtMs = 0L
        if (!enabled) {
            listener.onVirtualBackgroundMask(null)
        }
    }

    fun setGestureSensitivity(sensitivity: GestureSensitivity) {
        pinchRecognizer.setSensitivity(sensitivity)
    }

    /**
     * Called once per CameraX analysis frame. Every path, including early returns and exceptions,
     * reaches the finally block that closes the ImageProxy, which CameraX needs before it delivers
     * further frames.
     */
    fun processFrame(
        imageProxy: ImageProxy,
        isFrontCamera: Boolean,
    ) {
        try {
            synchronized(frameLock) {
                if (closed || landmarkerUnavailable) {
                    return
                }

                val nowMs = SystemClock.uptimeMillis()
                // Drops frames arriving sooner than MIN_FRAME_INTERVAL_MS after the last submitted
                // one. For example, with the last submission at 1000 ms, a frame at 1020 ms is
                // skipped and one at 1033 ms is processed.
                if (nowMs - lastSubmittedTimestampMs < MIN_FRAME_INTERVAL_MS) {
                    return
                }

                // A null here means creation failed; ensureLandmarker has already reported it and
                // set landmarkerUnavailable.
                val landmarker = ensureLandmarker() ?: return
                lastInputWasFrontCamera = isFrontCamera

                // MediaPipe live-stream mode rejects timestamps that do not increase, so if the
                // clock has not moved past the last submission, the timestamp is bumped one
                // millisecond past it.
                val timestampMs = if (nowMs > lastSubmittedTimestampMs) {
                    nowMs
                } else {
                    lastSubmittedTimestampMs + 1L
                }
                lastSubmittedTimestampMs = timestampMs

                // The landmark image is rotated upright and mirrored for the front camera; the
                // segmentation image below is built from the same buffer without any transform.
                val mpImage = createMpImage(imageProxy, isFrontCamera)
                landmarker.detectAsync(mpImage, timestampMs)

                if (virtualBackgroundEnabled &&
                    timestampMs - lastSegmentationRequestAtMs >= SEGMENTATION_INTERVAL_MS
                ) {
                    // Leaves only the synchronized block, so a failed segmenter never prevents the
                    // landmark request already submitted for this frame.
                    val segmenter = ensureImageSegmenter() ?: return@synchronized
                    lastSegmentationRequestAtMs = timestampMs
                    segmenter.segmentAsync(createSegmentationMpImage(imageProxy), timestampMs)
                }
            }
        } catch (throwable: Throwable) {
            // Failures go through reportError and are therefore rate limited; the ImageProxy is
            // still closed by the finally block.
            Log.e(TAG, "Failed to process frame.", throwable)
            reportError(throwable.message ?: "Failed to process frame.")
        } finally {
            imageProxy.close()
        }
    }

    /**
     * Each close call is wrapped in runCatching, so a failure closing one model still lets the
     * other model and the bitmap be released.
     */
    override fun close() {
        synchronized(frameLock) {
            closed = true
            runCatching { handLandmarker?.close() }
            handLandmarker = null
            runCatching { imageSegmenter?.close() }
            imageSegmenter = null
            bitmapBuffer?.recycle()
            bitmapBuffer = null
        }
    }

    /**
     * Returns the existing landmarker, or builds one trying GPU first and CPU second. A CPU
     * fallback requested by handleError is carried out here, on the frame thread and under
     * frameLock, before the cached instance is checked.
     */
    private fun ensureLandmarker(): HandLandmarker? {
        if (cpuFallbackRequested && usingGpuDelegate) {
            Log.w(TAG, "GPU delegate failed at runtime; recreating hand tracking on CPU.")
            cpuFallbackRequested = false
            forceCpuDelegate = true
            runCatching { handLandmarker?.close() }
            handLandmarker = null
            // Gesture state belongs to the result thread, so the reset is requested through a flag
            // rather than performed here.
            resetGestureStateFromFrameThread = true
        }

        handLandmarker?.let { return it }

        // The first branch yields null when CPU is forced or GPU creation fails, and the elvis
        // operator then tries CPU. If the CPU attempt also fails, handLandmarker stays null and
        // landmarkerUnavailable stops further attempts.
        val landmarker = (
            if (forceCpuDelegate) {
                null
            } else {
                runCatching { createLandmarker(Delegate.GPU) }
                    .onSuccess {
                        usingGpuDelegate = true
                        Log.i(TAG, "MediaPipe HandLandmarker using GPU delegate.")
                    }
                    .onFailure {
                        Log.w(TAG, "GPU delegate unavailable; falling back to CPU.", it)
                    }
                    .getOrNull()
            }
            ) ?: runCatching { createLandmarker(Delegate.CPU) }
            .onSuccess {
                usingGpuDelegate = false
            }
            .onFailure {
                Log.e(TAG, "Unable to create the hand landmarker.", it)
                landmarkerUnavailable = true
                // Reported directly rather than through reportError, so this message is not rate
                // limited.
                listener.onTrackerError("Hand tracking is unavailable on this device. Touch controls still work.")
            }
            .getOrNull()

        handLandmarker = landmarker
        return landmarker
    }

    /**
     * Binds handleResult and handleError as the live-stream callbacks, so every detectAsync call
     * on the returned landmarker delivers its output to one of them.
     */
    private fun createLandmarker(delegate: Delegate): HandLandmarker {
        val baseOptions = BaseOptions.builder()
            .setDelegate(delegate)
            .setModelAssetPath(MODEL_ASSET_NAME)
            .build()

        val options = HandLandmarker.HandLandmarkerOptions.builder()
            .setBaseOptions(baseOptions)
            .setNumHands(MAX_HANDS)
            .setMinHandDetectionConfidence(MIN_DETECTION_CONFIDENCE)
            .setMinHandPresenceConfidence(MIN_PRESENCE_CONFIDENCE)
            .setMinTrackingConfidence(MIN_TRACKING_CONFIDENCE)
            .setRunningMode(RunningMode.LIVE_STREAM)
            .setResultListener(::handleResult)
            .setErrorListener(::handleError)
            .build()

        return HandLandmarker.createFromOptions(appContext, options)
    }

    /**
     * Returns null whenever the feature is off. Otherwise it reuses or creates a CPU segmenter
     * that outputs both category and confidence masks. A creation failure leaves imageSegmenter
     * null, so creation is tried again on the next eligible frame.
     */
    private fun ensureImageSegmenter(): ImageSegmenter? {
        if (!virtualBackgroundEnabled) {
            return null
        }

        imageSegmenter?.let { return it }

        return runCatching {
            val baseOptions = BaseOptions.builder()
                .setDelegate(Delegate.CPU)
                .setModelAssetPath(SEGMENTER_MODEL_ASSET_NAME)
                .build()

            val options = ImageSegmenter.ImageSegmenterOptions.builder()
                .setBaseOptions(baseOptions)
                .setRunningMode(RunningMode.LIVE_STREAM)
                .setOutputCategoryMask(true)
                .setOutputConfidenceMasks(true)
                .setResultListener(::handleSegmentationResult)
                .setErrorListener { error ->
                    Log.w(TAG, "Virtual background segmenter error: $error")
                }
                .build()

            ImageSegmenter.createFromOptions(appContext, options)
        }.onSuccess {
            imageSegmenter = it
            Log.i(TAG, "MediaPipe selfie segmenter ready.")
        }.onFailure {
            Log.e(TAG, "Unable to start virtual background segmenter.", it)
            listener.onTrackerError("Virtual backgrounds are unavailable on this device.")
        }.getOrNull()
    }

    /**
     * Copies plane 0 straight into an ARGB_8888 bitmap, so the frame is expected to hold 4-byte
     * pixels packed row after row. The result is the transformed bitmap, not the reused buffer.
     */
    private fun createMpImage(
        imageProxy: ImageProxy,
        isFrontCamera: Boolean,
    ): MPImage {
        val bitmap = obtainBitmapBuffer(imageProxy.width, imageProxy.height)
        // Rewinding matters because the same plane buffer is read again by
        // createSegmentationMpImage within one processFrame call.
        imageProxy.planes[0].buffer.rewind()
        bitmap.copyPixelsFromBuffer(imageProxy.planes[0].buffer)

        // Rotates by the reported sensor rotation. For the front camera it then flips
        // horizontally, so landmark x values follow the mirrored image.
        val matrix = Matrix().apply {
            postRotate(imageProxy.imageInfo.rotationDegrees.toFloat())
            if (isFrontCamera) {
                postScale(
                    -1f,
                    1f,
                    imageProxy.width.toFloat(),
                    imageProxy.height.toFloat(),
                )
            }
        }

        val rotated = Bitmap.createBitmap(
            bitmap,
            0,
            0,
            bitmap.width,
            bitmap.height,
            matrix,
            true,
        )

        return BitmapImageBuilder(rotated).build()
    }

    /**
     * Builds the segmentation input in the camera's own orientation with no rotation or mirroring,
     * so the mask dimensions follow the unrotated frame.
     */
    private fun createSegmentationMpImage(imageProxy: ImageProxy): MPImage {
        val bitmap = obtainBitmapBuffer(imageProxy.width, imageProxy.height)
        imageProxy.planes[0].buffer.rewind()
        bitmap.copyPixelsFromBuffer(imageProxy.planes[0].buffer)

        // An immutable copy is handed to MediaPipe so the next frame can overwrite bitmapBuffer
        // without touching this image.
        val copy = bitmap.copy(Bitmap.Config.ARGB_8888, false)
        return BitmapImageBuilder(copy).build()
    }

    /**
     * Reuses the buffer when the frame size matches; a size change recycles the old bitmap and
     * allocates a new one.
     */
    private fun obtainBitmapBuffer(
        width: Int,
        height: Int,
    ): Bitmap {
        val currentBuffer = bitmapBuffer
        if (currentBuffer != null &&
            currentBuffer.width == width &&
            currentBuffer.height == height
        ) {
            return currentBuffer
        }

        bitmapBuffer?.recycle()
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
            bitmapBuffer = it
        }
    }

    /**
     * Converts the mask into a white bitmap whose alpha marks the foreground, or sends null when
     * the mask is unusable or nearly empty. Results arriving after the feature was disabled are
     * dropped.
     */
    private fun handleSegmentationResult(
        result: ImageSegmenterResult,
        input: MPImage,
    ) {
        if (!virtualBackgroundEnabled) {
            return
        }

        val confidenceMasks = result.confidenceMasks().orElse(emptyList())
        val categoryMask = result.categoryMask().orElse(null)
        // With two or more confidence masks, index 1 is used; with exactly one, that one is used;
        // otherwise it is null.
        val confidenceMask = confidenceMasks.getOrNull(1) ?: confidenceMasks.singleOrNull()
        // The category mask wins when present; the confidence mask is only the fallback, and with
        // neither the result is ignored.
        val source = categoryMask ?: confidenceMask ?: return
        val width = source.width
        val height = source.height

        if (width <= 0 || height <= 0) {
            return
        }

        val pixels = IntArray(width * height)
        var activePixels = 0

        // One byte per pixel: any category other than BACKGROUND_CATEGORY becomes fully opaque,
        // and background becomes fully transparent.
        if (categoryMask != null) {
            val buffer = ByteBufferExtractor.extract(categoryMask).duplicate()
            buffer.rewind()

            val expectedBytes = width * height
            if (buffer.remaining() < expectedBytes) {
                Log.w(TAG, "Virtual background category mask was smaller than expected.")
                listener.onVirtualBackgroundMask(null)
                return
            }

            for (index in 0 until expectedBytes) {
                val category = buffer.get().toInt() and 0xFF
                val alpha = if (category != BACKGROUND_CATEGORY) 255 else 0
                if (alpha > 0) {
                    activePixels++
                }
                pixels[index] = (alpha shl 24) or WHITE_RGB
            }
        } else if (confidenceMask != null) {
            // Confidence values are 32-bit floats read in native byte order, so the buffer must
            // hold at least width times height times FLOAT_BYTES bytes.
            val buffer = ByteBufferExtractor.extract(confidenceMask).duplicate().order(ByteOrder.nativeOrder())
            buffer.rewind()

            val expectedFloats = width * height
            if (buffer.remaining() < expectedFloats * FLOAT_BYTES) {
                Log.w(TAG, "Virtual background confidence mask was smaller than expected.")
                listener.onVirtualBackgroundMask(null)
                return
            }

            val floatBuffer = buffer.asFloatBuffer()
            // Confidence maps linearly to alpha from the floor upward. For example, 0.32 or less
            // gives 0, 0.66 gives (0.34 / 0.68) × 255 ≈ 127, and 1.0 gives 255.
            val softMin = FOREGROUND_CONFIDENCE_FLOOR
            val softRange = 0.68f

            for (index in 0 until expectedFloats) {
                val confidence = floatBuffer.get().coerceIn(0f, 1f)
                val alpha = (((confidence - softMin) / softRange) * 255f).toInt().coerceIn(0, 255)
                if (alpha > 0) {
                    activePixels++
                }
                pixels[index] = (alpha shl 24) or WHITE_RGB
            }
        }

        // Masks with too few non-transparent pixels are treated as no foreground. For a 256×256
        // mask the limit is 65536 × 0.0015 ≈ 98.3, so at least 99 active pixels are needed.
        if (activePixels < width * height * MIN_FOREGROUND_COVERAGE) {
            listener.onVirtualBackgroundMask(null)
            return
        }

        listener.onVirtualBackgroundMask(
            Bitmap.createBitmap(
                pixels,
                width,
                height,
                Bitmap.Config.ARGB_8888,
            ),
        )
    }

    /**
     * Landmark result callback. It first applies any pending reset, then converts MediaPipe
     * landmarks into TrackedHand values with per-camera handedness, derives the gesture snapshot,
     * and emits one HandTrackingFrame per result.
     */
    private fun handleResult(
        result: HandLandmarkerResult,
        input: MPImage,
    ) {
        if (closed) {
            return
        }

        if (resetGestureStateFromFrameThread) {
            resetGestureStateFromFrameThread = false
            resetGestureState()
        }

        // Hand and landmark indices are positions in MediaPipe's lists. Only x and y of each
        // normalised landmark are kept; z is discarded.
        val trackedHands = result.landmarks()
            .mapIndexed { index, landmarks ->
                TrackedHand(
                    index = index,
                    handedness = resolveHandedness(
                        result = result,
                        index = index,
                        isFrontCamera = lastInputWasFrontCamera,
                    ),
                    landmarks = landmarks.mapIndexed { landmarkIndex, landmark ->
                        NormalizedLandmarkPoint(
                            index = landmarkIndex,
                            x = landmark.x(),
                            y = landmark.y(),
                        )
                    },
                )
            }

        val snapshot = deriveInteraction(
            hands = trackedHands,
            timestampMs = result.timestampMs(),
        )

        val frame = HandTrackingFrame(
            timestampMs = result.timestampMs(),
            inferenceTimeMs = SystemClock.uptimeMillis() - result.timestampMs(),
            imageWidth = input.width,
            imageHeight = input.height,
            hands = trackedHands,
            cursor = snapshot.cursor,
            cursorVelocity = snapshot.cursorVelocity,
            pinchActive = snapshot.pinchActive,
            pinchDistanceNormalized = snapshot.pinchDistanceNormalized,
            pinchConfidence = snapshot.pinchConfidence,
            pinchAnticipation = snapshot.pinchAnticipation,
            pinchRecognitionState = snapshot.pinchRecognitionState,
            pinchReleased = snapshot.pinchReleased,
            tapTriggered = snapshot.tapTriggered,
            tapTimestampMs = snapshot.tapTimestampMs,
            trackingLost = snapshot.trackingLost,
            airGestureToggleTriggered = snapshot.airGestureToggleTriggered,
        )

        logFrame(frame)

        if (BuildConfig.DEBUG && frame.tapTriggered) {
            Log.i(
                TAG,
                "Tap event triggered at ${frame.tapTimestampMs} " +
                    "cursor=${frame.cursor?.toDebugString()} " +
                    "pinchDistance=${frame.pinchDistanceNormalized?.toDebugString()}",
            )
        }

        listener.onTrackingResult(frame)
    }

    /**
     * Runs once per result. Crossed-arms detection comes first, so a toggle can fire even when no
     * usable primary hand exists. Missing hands or landmarks fall through to the tracking-loss
     * path.
     */
    private fun deriveInteraction(
        hands: List<TrackedHand>,
        timestampMs: Long,
    ): GestureSnapshot {
        val crossedArmsTriggered = detectCrossedArmsToggle(hands, timestampMs)
        val primaryHand = selectPrimaryHand(hands)
        if (primaryHand == null) {
            return buildTrackingLossSnapshot(
                timestampMs = timestampMs,
                airGestureToggleTriggered = crossedArmsTriggered,
            )
        }
        val indexTip = primaryHand.landmarks.getOrNull(INDEX_TIP)
        val thumbTip = primaryHand.landmarks.getOrNull(THUMB_TIP)
        val indexMcp = primaryHand.landmarks.getOrNull(INDEX_MCP)
        val pinkyMcp = primaryHand.landmarks.getOrNull(PINKY_MCP)
        val wrist = primaryHand.landmarks.getOrNull(WRIST)
        val middleMcp = primaryHand.landmarks.getOrNull(MIDDLE_MCP)
        // Index tip, thumb tip and both knuckles are required. Wrist and middle knuckle only
        // refine the hand scale, so their absence does not count as losing tracking.
        if (indexTip == null || thumbTip == null || indexMcp == null || pinkyMcp == null) {
            return buildTrackingLossSnapshot(
                timestampMs = timestampMs,
                airGestureToggleTriggered = crossedArmsTriggered,
            )
        }

        // The raw cursor is clamped to the image before filtering, and the filtered output is
        // clamped again in smoothCursor.
        val rawCursor = CursorPosition(
            x = indexTip.x.coerceIn(0f, 1f),
            y = indexTip.y.coerceIn(0f, 1f),
        )
        val smoothedCursor = smoothCursor(rawCursor, timestampMs)

        val pinchDistance = calculateDistance(indexTip, thumbTip)
        val palmSpan = calculateDistance(indexMcp, pinkyMcp)
        // The wrist-to-middle-knuckle length, scaled by 0.78, stands in for hand size when the
        // palm is turned edge-on and the knuckle span shrinks.
        val palmDepth = if (wrist != null && middleMcp != null) {
            calculateDistance(wrist, middleMcp) * 0.78f
        } else {
            0f
        }
        // Example: a thumb-index distance of 0.03, a knuckle span of 0.10 and a wrist-to-middle
        // length of 0.15 give a palm depth of 0.117. The scale is then 0.117 and the normalised
        // distance 0.03 / 0.117 ≈ 0.256. The 0.001 floor prevents division by zero.
        val handScale = maxOf(palmSpan, palmDepth).coerceAtLeast(0.001f)
        val normalizedDistance = pinchDistance / handScale
        lastTrackedTimestampMs = timestampMs
        preferredHandedness = primaryHand.handedness

        // A tap is reported on the frame where the recognizer reports pinchStarted, stamped with
        // this result's timestamp.
        val pinchUpdate = pinchRecognizer.update(
            timestampMs = timestampMs,
            normalizedDistance = normalizedDistance,
            trackingReliable = true,
        )
        lastPinchDistanceNormalized = pinchUpdate.filteredDistanceNormalized

        return GestureSnapshot(
            cursor = smoothedCursor,
            cursorVelocity = cursorVelocity,
            pinchActive = pinchUpdate.pinchActive,
            pinchDistanceNormalized = pinchUpdate.filteredDistanceNormalized,
            pinchConfidence = pinchUpdate.confidence,
            pinchAnticipation = pinchUpdate.anticipation,
            pinchRecognitionState = pinchUpdate.state,
            pinchReleased = pinchUpdate.pinchReleased,
            tapTriggered = pinchUpdate.pinchStarted,
            tapTimestampMs = if (pinchUpdate.pinchStarted) timestampMs else null,
            trackingLost = false,
            airGestureToggleTriggered = crossedArmsTriggered,
        )
    }

    /**
     * Clears cursor, filter and pinch history. The recognizer is reset so that it must observe a
     * release before a new pinch, which is why the lost snapshot reports WAITING_FOR_RELEASE.
     */
    private fun resetGestureState() {
        smoothedCursor = null
        cursorFilterX.reset()
        cursorFilterY.reset()
        cursorVelocity = 0f
        lastCursorDeltaX = 0f
        lastCursorDeltaY = 0f
        pinchRecognizer.reset(requiresObservedRelease = true)
        lastPinchDistanceNormalized = null
        lastTrackedTimestampMs = 0L
        preferredHandedness = null
    }

    /**
     * Handles frames without a usable hand. Within LOST_TRACKING_GRACE_MS of the last tracked
     * frame, it keeps a predicted cursor and fading velocity. Past that, or with no earlier
     * tracking, it resets everything and reports the cursor as hidden.
     */
    private fun buildTrackingLossSnapshot(
        timestampMs: Long,
        airGestureToggleTriggered: Boolean,
    ): GestureSnapshot {
        // The recognizer is advanced with unreliable, null input before the branch, so it sees
        // every lost frame even when the state is reset just after.
        val pinchUpdate = pinchRecognizer.update(
            timestampMs = timestampMs,
            normalizedDistance = null,
            trackingReliable = false,
        )
        // A lastTrackedTimestampMs of zero means nothing has been tracked since the last reset.
        val cursor = if (smoothedCursor != null &&
            lastTrackedTimestampMs != 0L &&
            timestampMs - lastTrackedTimestampMs <= LOST_TRACKING_GRACE_MS
        ) {
            predictCursor(timestampMs - lastTrackedTimestampMs)
        } else {
            resetGestureState()
            return GestureSnapshot(
                cursor = null,
                cursorVelocity = null,
                pinchActive = false,
                pinchDistanceNormalized = null,
                pinchConfidence = 0f,
                pinchAnticipation = 0f,
                pinchRecognitionState = PinchRecognitionState.WAITING_FOR_RELEASE,
                pinchReleased = false,
                tapTriggered = false,
                tapTimestampMs = null,
                trackingLost = true,
                airGestureToggleTriggered = airGestureToggleTriggered,
            )
        }

        val elapsedMs = timestampMs - lastTrackedTimestampMs
        // Velocity fades linearly over the grace window. For example, 325 ms into a 650 ms gap
        // gives a damping of 0.5.
        val damping = (1f - (elapsedMs / LOST_TRACKING_GRACE_MS.toFloat())).coerceIn(0f, 1f)
        return GestureSnapshot(
            cursor = cursor,
            cursorVelocity = cursorVelocity * damping,
            pinchActive = pinchUpdate.pinchActive,
            pinchDistanceNormalized = lastPinchDistanceNormalized,
            pinchConfidence = pinchUpdate.confidence,
            pinchAnticipation = pinchUpdate.anticipation,
            pinchRecognitionState = pinchUpdate.state,
            pinchReleased = pinchUpdate.pinchReleased,
            tapTriggered = false,
            tapTimestampMs = null,
            trackingLost = true,
            airGestureToggleTriggered = airGestureToggleTriggered,
        )
    }

    /**
     * Extrapolates from the last smoothed cursor along the last per-frame delta, counting 33 ms
     * frames (at most 9) and fading linearly with elapsed time. At 200 ms that is 6.06 steps ×
     * 0.692 decay ≈ 4.2 deltas; at 300 ms it is 9 × 0.538 ≈ 4.8 deltas.
     */
    private fun predictCursor(elapsedMs: Long): CursorPosition? {
        val baseCursor = smoothedCursor ?: return null
        val predictionSteps = (elapsedMs / FRAME_TIME_REFERENCE_MS).coerceIn(0f, MAX_PREDICTION_STEPS)
        val decay = (1f - (elapsedMs / LOST_TRACKING_GRACE_MS.toFloat())).coerceIn(0f, 1f)
        return CursorPosition(
            x = (baseCursor.x + (lastCursorDeltaX * predictionSteps * decay)).coerceIn(0f, 1f),
            y = (baseCursor.y + (lastCursorDeltaY * predictionSteps * decay)).coerceIn(0f, 1f),
        )
    }

    /**
     * Order of preference: the only hand, then the hand whose label matches the last tracked hand,
     * then the hand whose index tip is nearest the previous smoothed cursor, then the first hand.
     */
    private fun selectPrimaryHand(hands: List<TrackedHand>): TrackedHand? {
        if (hands.isEmpty()) {
            return null
        }
        if (hands.size == 1) {
            return hands.first()
        }

        val preferred = preferredHandedness
        if (preferred != null) {
            hands.firstOrNull { it.handedness.equals(preferred, ignoreCase = true) }?.let {
                return it
            }
        }

        val previousCursor = smoothedCursor
        if (previousCursor != null) {
            return hands.minByOrNull { hand ->
                val tip = hand.landmarks.getOrNull(INDEX_TIP) ?: return@minByOrNull Float.MAX_VALUE
                hypot(tip.x - previousCursor.x, tip.y - previousCursor.y)
            } ?: hands.first()
        }

        return hands.first()
    }

    /**
     * Needs one hand labelled Left and one labelled Right in the crossed pose for
     * CROSSED_ARMS_CONFIRM_FRAMES results in a row. It returns true once per continuous pose, and
     * only if CROSSED_ARMS_COOLDOWN_MS has passed since the last toggle.
     */
    private fun detectCrossedArmsToggle(
        hands: List<TrackedHand>,
        timestampMs: Long,
    ): Boolean {
        val leftHand = hands.firstOrNull { it.handedness.equals("Left", ignoreCase = true) }
        val rightHand = hands.firstOrNull { it.handedness.equals("Right", ignoreCase = true) }
        val isCrossedPose = if (leftHand == null || rightHand == null) {
            false
        } else {
            isCrossedArmsPose(leftHand, rightHand)
        }

        // Any frame out of pose clears both the run counter and the latch, so the next toggle
        // needs a fresh run of confirming frames.
        if (!isCrossedPose) {
            crossedArmsFrames = 0
            crossedArmsLatched = false
            return false
        }

        crossedArmsFrames = (crossedArmsFrames + 1).coerceAtMost(CROSSED_ARMS_CONFIRM_FRAMES)
        val cooldownElapsed = timestampMs - lastCrossedArmsToggleMs >= CROSSED_ARMS_COOLDOWN_MS
        // The latch stays set while the pose holds. Holding the pose past the cooldown does not
        // fire again until the arms are uncrossed and crossed once more.
        if (!crossedArmsLatched && crossedArmsFrames >= CROSSED_ARMS_CONFIRM_FRAMES && cooldownElapsed) {
            crossedArmsLatched = true
            lastCrossedArmsToggleMs = timestampMs
            return true
        }
        return false
    }

    /**
     * Each palm's x centre is the mean of its wrist and the index and pinky knuckles. The pose
     * counts when both wrists are near the horizontal middle, their heights are within 0.22, the
     * palm centres are within 0.28, and the Left palm lies more than 0.04 to the right of the
     * Right palm.
     */
    private fun isCrossedArmsPose(
        leftHand: TrackedHand,
        rightHand: TrackedHand,
    ): Boolean {
        val leftWrist = leftHand.landmarks.getOrNull(WRIST) ?: return false
        val rightWrist = rightHand.landmarks.getOrNull(WRIST) ?: return false
        val leftIndexMcp = leftHand.landmarks.getOrNull(INDEX_MCP) ?: return false
        val rightIndexMcp = rightHand.landmarks.getOrNull(INDEX_MCP) ?: return false
        val leftPinkyMcp = leftHand.landmarks.getOrNull(PINKY_MCP) ?: return false
        val rightPinkyMcp = rightHand.landmarks.getOrNull(PINKY_MCP) ?: return false

        val leftPalmX = (leftWrist.x + leftIndexMcp.x + leftPinkyMcp.x) / 3f
        val rightPalmX = (rightWrist.x + rightIndexMcp.x + rightPinkyMcp.x) / 3f
        val wristsNearCenter =
            leftWrist.x in 0.18f..0.82f &&
                rightWrist.x in 0.18f..0.82f
        val wristsRoughlyAligned = abs(leftWrist.y - rightWrist.y) <= 0.22f
        val palmCentersClose = abs(leftPalmX - rightPalmX) <= 0.28f
        val leftPalmCrossesRight = leftPalmX > rightPalmX + CROSSED_ARMS_SWAP_THRESHOLD

        return wristsNearCenter &&
            wristsRoughlyAligned &&
            palmCentersClose &&
            leftPalmCrossesRight
    }

    /**
     * Takes the top-scoring category for the hand at the same index, or "Unknown" when it is
     * missing or blank. Back-camera frames reach the model unmirrored, unlike front-camera ones,
     * so only their Left and Right labels are swapped.
     */
    private fun resolveHandedness(
        result: HandLandmarkerResult,
        index: Int,
        isFrontCamera: Boolean,
    ): String {
        val rawHandedness = result.handedness()
            .getOrNull(index)
            ?.firstOrNull()
            ?.categoryName()
            ?.takeIf { it.isNotBlank() }
            ?: "Unknown"

        if (isFrontCamera) {
            return rawHandedness
        }

        return when (rawHandedness) {
            "Left" -> "Right"
            "Right" -> "Left"
            else -> rawHandedness
        }
    }

    /**
     * While the GPU delegate is active, an error only requests a CPU rebuild, which the next
     * processFrame performs, and is not reported to the listener. Errors on CPU go through the
     * rate-limited reportError.
     */
    private fun handleError(error: RuntimeException) {
        Log.e(TAG, "MediaPipe hand tracking failed.", error)
        if (usingGpuDelegate && !forceCpuDelegate) {
            cpuFallbackRequested = true
            return
        }
        reportError(error.message ?: "MediaPipe hand tracking failed.")
    }

    /**
     * Passes at most one message per ERROR_REPORT_INTERVAL_MS and silently drops the rest. The
     * initial half-Long.MIN_VALUE timestamp lets the first error through.
     */
    private fun reportError(message: String) {
        val now = SystemClock.uptimeMillis()
        if (now - lastErrorReportedAtMs < ERROR_REPORT_INTERVAL_MS) {
            return
        }
        lastErrorReportedAtMs = now
        listener.onTrackerError(message)
    }

    /**
     * Filters each axis and records the change from the previous smoothed cursor, both for
     * prediction during tracking loss and as the reported velocity. Velocity is in normalised
     * units per result, not per second. With no previous cursor, all motion is zero.
     */
    private fun smoothCursor(
        rawCursor: CursorPosition,
        timestampMs: Long,
    ): CursorPosition {
        val previousCursor = smoothedCursor
        val filteredCursor = CursorPosition(
            x = cursorFilterX.filter(rawCursor.x, timestampMs).coerceIn(0f, 1f),
            y = cursorFilterY.filter(rawCursor.y, timestampMs).coerceIn(0f, 1f),
        )
        if (previousCursor == null) {
            cursorVelocity = 0f
            lastCursorDeltaX = 0f
            lastCursorDeltaY = 0f
        } else {
            // Example: moving from (0.50, 0.50) to (0.53, 0.54) gives deltas of 0.03 and 0.04 and
            // a velocity of hypot(0.03, 0.04) = 0.05.
            lastCursorDeltaX = filteredCursor.x - previousCursor.x
            lastCursorDeltaY = filteredCursor.y - previousCursor.y
            cursorVelocity = hypot(lastCursorDeltaX, lastCursorDeltaY)
        }
        smoothedCursor = filteredCursor
        return filteredCursor
    }

    private fun calculateDistance(
        first: NormalizedLandmarkPoint,
        second: NormalizedLandmarkPoint,
    ): Float {
        return hypot(first.x - second.x, first.y - second.y)
    }

    /**
     * Debug builds only, at most once per FRAME_LOG_INTERVAL_MS of frame time. Frames without
     * hands log whether the cursor is being predicted or is gone.
     */
    private fun logFrame(frame: HandTrackingFrame) {
        if (!BuildConfig.DEBUG) {
            return
        }
        if (frame.timestampMs - lastFrameLogTimestampMs < FRAME_LOG_INTERVAL_MS) {
            return
        }
        lastFrameLogTimestampMs = frame.timestampMs

        if (frame.hands.isEmpty()) {
            Log.d(
                TAG,
                "timestamp=${frame.timestampMs} inferenceMs=${frame.inferenceTimeMs} hands=0 " +
                    "cursor=${frame.cursor?.toDebugString() ?: "hidden"} " +
                    "tracking=${if (frame.cursor != null) "predicted" else "lost"}",
            )
            return
        }

        val debugHands = frame.hands.joinToString(" | ") { hand ->
            val indexTip = hand.landmarks.getOrNull(INDEX_TIP)
            val formattedPoint = indexTip?.let { "(${it.x.toDebugString()}, ${it.y.toDebugString()})" }
            "hand=${hand.index} handedness=${hand.handedness} index=$formattedPoint"
        }
        Log.d(
            TAG,
            "timestamp=${frame.timestampMs} inferenceMs=${frame.inferenceTimeMs} hands=${frame.hands.size} " +
                "cursor=${frame.cursor?.toDebugString() ?: "hidden"} " +
                "velocity=${frame.cursorVelocity?.toDebugString()} " +
                "pinch=${if (frame.pinchActive) "active" else "idle"} " +
                "confidence=${frame.pinchConfidence.toDebugString()} " +
                "distance=${frame.pinchDistanceNormalized?.toDebugString()} " +
                "tap=${frame.tapTriggered} " +
                debugHands,
        )
    }

    /**
     * Locale.US keeps a dot as the decimal separator in logs regardless of device locale.
     */
    private fun Float.toDebugString(): String = String.format(Locale.US, "%.4f", this)

    private fun CursorPosition.toDebugString(): String {
        return "(${x.toDebugString()}, ${y.toDebugString()})"
    }

    /**
     * Per-result gesture values handed from deriveInteraction or buildTrackingLossSnapshot into
     * HandTrackingFrame. A null cursor means the cursor is hidden.
     */
    private data class GestureSnapshot(
        val cursor: CursorPosition?,
        val cursorVelocity: Float?,
        val pinchActive: Boolean,
        val pinchDistanceNormalized: Float?,
        val pinchConfidence: Float,
        val pinchAnticipation: Float,
        val pinchRecognitionState: PinchRecognitionState,
        val pinchReleased: Boolean,
        val tapTriggered: Boolean,
        val tapTimestampMs: Long?,
        val trackingLost: Boolean,
        val airGestureToggleTriggered: Boolean,
    )

    /**
     * Adaptive low-pass filter. The speed of the raw signal, itself smoothed at derivativeCutoff,
     * raises the cutoff so that fast motion lags less while slow motion is smoothed more.
     */
    private class OneEuroFilter(
        private val minCutoff: Float,
        private val beta: Float,
        private val derivativeCutoff: Float,
    ) {
        private var lastTimestampMs: Long? = null
        private var lastRawValue: Float? = null
        private var filteredValue: Float? = null
        private var filteredDerivative = 0f

        fun filter(
            value: Float,
            timestampMs: Long,
        ): Float {
            val previousTimestamp = lastTimestampMs
            val previousValue = lastRawValue
            // The first sample, or any sample whose timestamp does not advance, restarts the
            // filter and passes the raw value straight through.
            if (previousTimestamp == null || previousValue == null || timestampMs <= previousTimestamp) {
                lastTimestampMs = timestampMs
                lastRawValue = value
                filteredValue = value
                filteredDerivative = 0f
                return value
            }

            // The time step has a 1 ms floor, so the derivative cannot divide by zero.
            val deltaSeconds = ((timestampMs - previousTimestamp) / 1000f).coerceAtLeast(0.001f)
            // The derivative is taken between raw samples, not between filtered values.
            val derivative = (value - previousValue) / deltaSeconds
            val derivativeAlpha = smoothingAlpha(
                cutoff = derivativeCutoff,
                deltaSeconds = deltaSeconds,
            )
            filteredDerivative = lowPass(
                previous = filteredDerivative,
                current = derivative,
                alpha = derivativeAlpha,
            )

            // Example: a smoothed derivative of 2 units per second raises the cutoff from 3.2 to
            // 3.2 + 0.7 × 2 = 4.6 Hz.
            val adaptiveCutoff = minCutoff + (beta * abs(filteredDerivative))
            val valueAlpha = smoothingAlpha(
                cutoff = adaptiveCutoff,
                deltaSeconds = deltaSeconds,
            )
            val nextFilteredValue = lowPass(
                previous = filteredValue ?: value,
                current = value,
                alpha = valueAlpha,
            )

            lastTimestampMs = timestampMs
            lastRawValue = value
            filteredValue = nextFilteredValue
            return nextFilteredValue
        }

        fun reset() {
            lastTimestampMs = null
            lastRawValue = null
            filteredValue = null
            filteredDerivative = 0f
        }

        /**
         * Computes alpha = 1 − e^(−dt/τ) with τ = 1/(2π·cutoff). At dt = 0.033 s, a 3.2 Hz cutoff
         * gives τ ≈ 0.0497 and alpha ≈ 0.485, while 4.6 Hz gives τ ≈ 0.0346 and alpha ≈ 0.615.
         */
        private fun smoothingAlpha(
            cutoff: Float,
            deltaSeconds: Float,
        ): Float {
            val tau = 1f / (2f * PI_FLOAT * cutoff.coerceAtLeast(0.001f))
            return (1f - exp(-deltaSeconds / tau)).coerceIn(0f, 1f)
        }

        /**
         * Moves the previous value by alpha of the gap: alpha 0 keeps the old value and alpha 1
         * takes the new one.
         */
        private fun lowPass(
            previous: Float,
            current: Float,
            alpha: Float,
        ): Float {
            return previous + (alpha * (current - previous))
        }
    }

    companion object {
        private const val TAG = "HandTracker"
        private const val MODEL_ASSET_NAME = "hand_landmarker.task"
        private const val SEGMENTER_MODEL_ASSET_NAME = "selfie_segmenter.tflite"
        private const val MAX_HANDS = 2
        private const val MIN_DETECTION_CONFIDENCE = 0.4f
        private const val MIN_PRESENCE_CONFIDENCE = 0.4f
        private const val MIN_TRACKING_CONFIDENCE = 0.4f
        /**
         * About 30 submitted frames per second at most.
         */
        private const val MIN_FRAME_INTERVAL_MS = 33L
        private const val ERROR_REPORT_INTERVAL_MS = 3_000L
        private const val FRAME_LOG_INTERVAL_MS = 500L
        /**
         * At most one segmentation request per 125 ms of frame time, about eight per second.
         */
        private const val SEGMENTATION_INTERVAL_MS = 125L
        private const val FLOAT_BYTES = 4
        /**
         * Positions in each hand's landmark list. They are always read with getOrNull, so a
         * shorter list gives null instead of throwing.
         */
        private const val WRIST = 0
        private const val INDEX_MCP = 5
        private const val MIDDLE_MCP = 9
        private const val PINKY_MCP = 17
        private const val THUMB_TIP = 4
        private const val INDEX_TIP = 8
        private const val BACKGROUND_CATEGORY = 0
        private const val WHITE_RGB = 0x00FFFFFF
        private const val FOREGROUND_CONFIDENCE_FLOOR = 0.32f
        private const val MIN_FOREGROUND_COVERAGE = 0.0015f
        private const val CROSSED_ARMS_CONFIRM_FRAMES = 4
        private const val CROSSED_ARMS_COOLDOWN_MS = 1_400L
        private const val CROSSED_ARMS_SWAP_THRESHOLD = 0.04f
        /**
         * Shared by the grace check, cursor prediction decay and velocity damping, so changing it
         * changes all three together.
         */
        private const val LOST_TRACKING_GRACE_MS = 650L
        private const val FRAME_TIME_REFERENCE_MS = 33f
        private const val MAX_PREDICTION_STEPS = 9f
        private const val PI_FLOAT = 3.1415927f
    }
}
