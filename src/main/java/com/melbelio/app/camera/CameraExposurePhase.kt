/*
 * Phases of the exposure coordinator's settle, lock and re-meter cycle.
 */
package com.melbelio.app.camera

internal enum class CameraExposurePhase {
    SETTLING,
    STABLE,
    LOCKED_FOR_RECORDING,
    REMETERING,
    UNAVAILABLE
}
