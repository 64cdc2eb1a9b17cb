/*
 * Front or back camera, used for selection and capability reporting.
 */
package com.melbelio.app.camera

enum class CameraLens {
    FRONT,
    BACK
}
