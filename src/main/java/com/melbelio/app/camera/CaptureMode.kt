/*
 * Chooses whether a session binds photo capture or video capture.
 */
package com.melbelio.app.camera

enum class CaptureMode {
    VIDEO,
    PHOTO
}
