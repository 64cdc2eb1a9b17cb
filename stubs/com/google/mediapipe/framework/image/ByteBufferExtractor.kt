// Stand-in for MediaPipe's ByteBufferExtractor: the buffer behind a buffer-backed MPImage.
package com.google.mediapipe.framework.image

import java.nio.ByteBuffer

object ByteBufferExtractor {
    fun extract(image: MPImage): ByteBuffer =
        requireNotNull(image.buffer) { "The image holds no byte buffer." }.asReadOnlyBuffer()
}
