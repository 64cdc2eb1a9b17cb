/*
 * Names the exposure steps: unlocking 3A, starting metering and locking 3A.
 */
package com.melbelio.app.camera

enum class CameraExposureCommand {
    UNLOCK_3A,
    START_METERING,
    LOCK_3A
}
