// Stand-in for MediaPipe's HandLandmarker, with no model behind it: it sees no hand by itself.
// A test or a run plays the camera scene with queueHands(); each detectAsync call reports the
// hands queued for it (or none) through the result listener, with the image and timestamp it got.
package com.google.mediapipe.tasks.vision.handlandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.ErrorListener
import com.google.mediapipe.tasks.core.OutputHandler
import com.google.mediapipe.tasks.vision.core.RunningMode
import java.io.Closeable
import java.util.concurrent.ConcurrentLinkedQueue

class HandLandmarker private constructor(
    private val options: HandLandmarkerOptions,
) : Closeable {
    @Volatile
    private var closed = false

    /**
     * Unlike MediaPipe, this reports at once on the calling thread and accepts timestamps that do
     * not increase.
     */
    fun detectAsync(image: MPImage, timestampMs: Long) {
        check(!closed) { "HandLandmarker is closed." }
        check(options.runningMode == RunningMode.LIVE_STREAM) { "detectAsync needs LIVE_STREAM mode." }
        // Every handedness score is a fixed 1, where MediaPipe gives the model's confidence.
        val hands = scene.poll().orEmpty().take(options.numHands)
        options.resultListener?.run(
            HandLandmarkerResult(
                timestampMs = timestampMs,
                landmarks = hands.map { it.second },
                handedness = hands.map { listOf(Category.create(1f, it.first)) },
            ),
            image,
        )
    }

    override fun close() {
        closed = true
    }

    class HandLandmarkerOptions private constructor(
        val baseOptions: BaseOptions?,
        val numHands: Int,
        val runningMode: RunningMode,
        val resultListener: OutputHandler.ResultListener<HandLandmarkerResult, MPImage>?,
        val errorListener: ErrorListener?,
    ) {
        class Builder internal constructor() {
            private var baseOptions: BaseOptions? = null
            private var numHands = 1
            private var runningMode = RunningMode.IMAGE
            private var resultListener: OutputHandler.ResultListener<HandLandmarkerResult, MPImage>? = null
            private var errorListener: ErrorListener? = null

            fun setBaseOptions(options: BaseOptions) = apply { baseOptions = options }

            fun setNumHands(count: Int) = apply { numHands = count }

            /**
             * These confidence setters ignore their argument; MediaPipe uses the thresholds to
             * drop weak detections.
             */
            fun setMinHandDetectionConfidence(confidence: Float) = apply { }

            fun setMinHandPresenceConfidence(confidence: Float) = apply { }

            fun setMinTrackingConfidence(confidence: Float) = apply { }

            fun setRunningMode(mode: RunningMode) = apply { runningMode = mode }

            fun setResultListener(listener: OutputHandler.ResultListener<HandLandmarkerResult, MPImage>) =
                apply { resultListener = listener }

            fun setErrorListener(listener: ErrorListener) = apply { errorListener = listener }

            /**
             * Skips MediaPipe's check that LIVE_STREAM mode has a result listener.
             */
            fun build() = HandLandmarkerOptions(baseOptions, numHands, runningMode, resultListener, errorListener)
        }

        companion object {
            fun builder() = Builder()
        }
    }

    companion object {
        private val scene = ConcurrentLinkedQueue<List<Pair<String, List<NormalizedLandmark>>>>()

        /** The hands, as handedness label and landmarks, that the next detectAsync call finds. */
        fun queueHands(hands: List<Pair<String, List<NormalizedLandmark>>>) {
            scene.add(hands)
        }

        fun createFromOptions(context: Context, options: HandLandmarkerOptions) = HandLandmarker(options)
    }
}
