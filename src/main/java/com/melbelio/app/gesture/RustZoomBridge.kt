/*
 * Declares native entry points into the library loaded by RustZoomMath; the ABI version is checked
 * there before advanceLogRatio is used.
 */
package com.melbelio.app.gesture

internal object RustZoomBridge {
    external fun abiVersion(): Int

    external fun advanceLogRatio(
        anchorY: Float,
        cursorY: Float,
        anchorLog: Float,
        previousLog: Float,
        maximum: Float,
        travel: Float,
        elapsedMs: Long,
        deadZone: Float,
        dampingMs: Float,
        maxFrameMs: Long,
    ): Float
}
