// Stand-in for MediaPipe's ImageSegmenter, with no model behind it: it finds no person by itself.
// A test or a run queues category masks (one byte a pixel, 0 = background) with queueCategoryMask;
// each segmentAsync call reports the mask queued for it, or no mask, through the result listener.
package com.google.mediapipe.tasks.vision.imagesegmenter

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.ErrorListener
import com.google.mediapipe.tasks.core.OutputHandler
import com.google.mediapipe.tasks.vision.core.RunningMode
import java.io.Closeable
import java.nio.ByteBuffer
import java.util.Optional
import java.util.concurrent.ConcurrentLinkedQueue

class ImageSegmenter private constructor(
    private val options: ImageSegmenterOptions,
) : Closeable {
    @Volatile
    private var closed = false

    /**
     * Unlike MediaPipe, results arrive at once on the calling thread, and timestamps need not
     * increase.
     */
    fun segmentAsync(image: MPImage, timestampMs: Long) {
        check(!closed) { "ImageSegmenter is closed." }
        check(options.runningMode == RunningMode.LIVE_STREAM) { "segmentAsync needs LIVE_STREAM mode." }
        val mask = masks.poll()?.takeIf { options.outputCategoryMask }
        // Confidence masks are always empty, even when requested, where MediaPipe gives one per
        // category.
        options.resultListener?.run(
            ImageSegmenterResult(Optional.ofNullable(mask), Optional.empty()),
            image,
        )
    }

    override fun close() {
        closed = true
    }

    class ImageSegmenterOptions private constructor(
        val baseOptions: BaseOptions?,
        val runningMode: RunningMode,
        val outputCategoryMask: Boolean,
        val outputConfidenceMasks: Boolean,
        val resultListener: OutputHandler.ResultListener<ImageSegmenterResult, MPImage>?,
        val errorListener: ErrorListener?,
    ) {
        class Builder internal constructor() {
            private var baseOptions: BaseOptions? = null
            private var runningMode = RunningMode.IMAGE
            private var outputCategoryMask = false
            private var outputConfidenceMasks = true
            private var resultListener: OutputHandler.ResultListener<ImageSegmenterResult, MPImage>? = null
            private var errorListener: ErrorListener? = null

            fun setBaseOptions(options: BaseOptions) = apply { baseOptions = options }

            fun setRunningMode(mode: RunningMode) = apply { runningMode = mode }

            fun setOutputCategoryMask(output: Boolean) = apply { outputCategoryMask = output }

            fun setOutputConfidenceMasks(output: Boolean) = apply { outputConfidenceMasks = output }

            fun setResultListener(listener: OutputHandler.ResultListener<ImageSegmenterResult, MPImage>) =
                apply { resultListener = listener }

            fun setErrorListener(listener: ErrorListener) = apply { errorListener = listener }

            /**
             * Skips MediaPipe's checks for a LIVE_STREAM result listener and for at least one mask
             * type.
             */
            fun build() = ImageSegmenterOptions(
                baseOptions,
                runningMode,
                outputCategoryMask,
                outputConfidenceMasks,
                resultListener,
                errorListener,
            )
        }

        companion object {
            fun builder() = Builder()
        }
    }

    companion object {
        private val masks = ConcurrentLinkedQueue<MPImage>()

        /** A category mask (one byte a pixel, 0 = background) that the next segmentAsync call finds. */
        fun queueCategoryMask(width: Int, height: Int, categories: ByteArray) {
            require(categories.size == width * height) { "The mask needs one byte a pixel." }
            masks.add(MPImage(width, height, buffer = ByteBuffer.wrap(categories.copyOf())))
        }

        fun createFromOptions(context: Context, options: ImageSegmenterOptions) = ImageSegmenter(options)
    }
}
