// Stand-in for MediaPipe's MPImage (com.google.mediapipe:tasks-vision is served by no registry
// here). It holds either a bitmap (camera frames) or a byte buffer (segmentation masks).
package com.google.mediapipe.framework.image

import android.graphics.Bitmap
import java.nio.ByteBuffer

/**
 * Unlike MediaPipe's MPImage, this is not Closeable.
 */
class MPImage internal constructor(
    val width: Int,
    val height: Int,
    internal val bitmap: Bitmap? = null,
    internal val buffer: ByteBuffer? = null,
)
