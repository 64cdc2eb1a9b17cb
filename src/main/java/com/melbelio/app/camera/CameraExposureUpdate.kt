/*
 * One coordinator result: commands to run, start permission, remaining wait.
 */
package com.melbelio.app.camera

internal data class CameraExposureUpdate(
    val commands: List<CameraExposureCommand> = emptyList(),
    val recordingMayStart: Boolean = false,
    val recordingWaitRemainingMs: Long = 0L
)
