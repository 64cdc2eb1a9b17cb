/*
 * Decides from timestamped events when exposure may be locked and when recording may start, using
 * the phases of CameraExposurePhase. Each event updates the phase, shared timestamps and luma
 * baselines, then returns a CameraExposureUpdate. The update holds commands for the caller to run
 * in order, whether recording may start, and how long to wait; the class makes no camera calls
 * itself. reset or a finished recording opens a settling cycle, which metering completion or the
 * settling timeout closes. Luma samples track the baseline while stable and trigger re-metering
 * while locked.
 */
package com.melbelio.app.camera

import kotlin.math.abs

/**
 * Coordinates exposure metering and the 3A lock with recording.
 *
 * - A recording request waits for metering to settle, at most settlingTimeoutMs.
 * - While locked for recording, a scene change sustained for sustainedSceneChangeMs
 *   starts a re-metering cycle, no more often than remeterCooldownMs.
 * - Finalizing a recording unlocks 3A and starts a new settling cycle.
 */
internal class CameraExposureCoordinator(
    private val settlingTimeoutMs: Long = 1500L,
    private val sustainedSceneChangeMs: Long = 1500L,
    private val remeterCooldownMs: Long = 3000L,
    private val sceneChangeThreshold: Float = 0.18f,
    private val lumaSmoothing: Float = 0.12f
) {
    /**
     * Starts UNAVAILABLE, so until reset reports metering available every recording request is
     * granted without a lock.
     */
    var phase: CameraExposurePhase = CameraExposurePhase.UNAVAILABLE
        private set

    /**
     * Start of the current settling or re-metering cycle; the recording wait and the timeout check
     * both measure from here.
     */
    private var settlingStartedAtMs = 0L
    /**
     * Long.MIN_VALUE means no re-meter has happened yet; reset restores it, onRecordingFinalized
     * does not.
     */
    private var lastRemeterAtMs = Long.MIN_VALUE
    /**
     * Time the current run of over-threshold luma began; null while the scene matches the
     * baseline.
     */
    private var sceneChangeStartedAtMs: Long? = null
    /**
     * Set by a waiting request, so the end of settling locks and grants instead of going STABLE.
     */
    private var recordingRequested = false
    /**
     * Once true, requestRecording grants at once whatever the phase, including during a re-meter;
     * reset, onRecordingFinalized and markUnavailable clear it.
     */
    private var recordingStartGranted = false
    private var stableLuma: Float? = null
    private var smoothedLuma: Float? = null

    /**
     * Start a new metering cycle, discarding previous measurements and recording state.
     */
    fun reset(timestampMs: Long, meteringAvailable: Boolean): CameraExposureUpdate {
        phase = if (meteringAvailable) CameraExposurePhase.SETTLING else CameraExposurePhase.UNAVAILABLE
        settlingStartedAtMs = timestampMs
        lastRemeterAtMs = Long.MIN_VALUE
        sceneChangeStartedAtMs = null
        recordingRequested = false
        recordingStartGranted = false
        smoothedLuma = null
        stableLuma = null
        // The caller runs commands in list order, so any held lock is released before metering
        // starts.
        return if (meteringAvailable) {
            CameraExposureUpdate(listOf(CameraExposureCommand.UNLOCK_3A, CameraExposureCommand.START_METERING))
        } else {
            CameraExposureUpdate()
        }
    }

    fun requestRecording(timestampMs: Long): CameraExposureUpdate {
        if (recordingStartGranted) {
            return CameraExposureUpdate(
                recordingMayStart = true,
                recordingWaitRemainingMs = 0L
            )
        }
        recordingRequested = true
        return when (phase) {
            // Without metering there is nothing to wait for, so no LOCK_3A is sent.
            CameraExposurePhase.UNAVAILABLE -> {
                recordingStartGranted = true
                CameraExposureUpdate(recordingMayStart = true)
            }

            CameraExposurePhase.STABLE -> lockAndAllowRecording()

            CameraExposurePhase.LOCKED_FOR_RECORDING -> {
                CameraExposureUpdate(recordingMayStart = true)
            }

            CameraExposurePhase.SETTLING,
            CameraExposurePhase.REMETERING -> {
                // The wait is measured from the start of the current settling cycle, so repeated
                // recording requests do not extend it.
                val elapsed = (timestampMs - settlingStartedAtMs).coerceAtLeast(0L)
                // With the 1500 ms default, a request 400 ms into the cycle gets
                // recordingWaitRemainingMs = 1100, and one at 1600 ms locks at once; a timestamp
                // before the cycle start counts as 0 elapsed.
                if (elapsed >= settlingTimeoutMs) {
                    lockAndAllowRecording()
                } else {
                    CameraExposureUpdate(recordingWaitRemainingMs = settlingTimeoutMs - elapsed)
                }
            }
        }
    }

    fun onMeteringCompleted(timestampMs: Long, successful: Boolean): CameraExposureUpdate {
        // A completion that arrives outside a settling or re-metering cycle is ignored, leaving a
        // lock or an unavailable state untouched.
        if (phase != CameraExposurePhase.SETTLING && phase != CameraExposurePhase.REMETERING) {
            return CameraExposureUpdate()
        }

        // The smoothed reading becomes the new baseline; if nothing has been sampled, the previous
        // baseline is kept.
        stableLuma = smoothedLuma ?: stableLuma
        sceneChangeStartedAtMs = null
        // A waiting request turns completion straight into a lock plus grant, the same outcome as
        // lockAndAllowRecording.
        return if (recordingRequested) {
            phase = CameraExposurePhase.LOCKED_FOR_RECORDING
            recordingStartGranted = true
            CameraExposureUpdate(
                commands = listOf(CameraExposureCommand.LOCK_3A),
                recordingMayStart = true
            )
        } else {
            phase = CameraExposurePhase.STABLE
            CameraExposureUpdate()
        }
    }

    /**
     * Ends the settling cycle once the timeout has elapsed, even if metering never completed.
     */
    fun onSettlingTimeout(timestampMs: Long): CameraExposureUpdate {
        if (phase != CameraExposurePhase.SETTLING && phase != CameraExposurePhase.REMETERING) {
            return CameraExposureUpdate()
        }
        // If this fires before the timeout, nothing changes and only the remaining wait is
        // returned; e.g. 1200 ms into a cycle it reports 300 ms.
        if (timestampMs - settlingStartedAtMs < settlingTimeoutMs) {
            return CameraExposureUpdate(
                recordingWaitRemainingMs = settlingTimeoutMs - (timestampMs - settlingStartedAtMs).coerceAtLeast(0L)
            )
        }

        stableLuma = smoothedLuma ?: stableLuma
        return if (recordingRequested) {
            lockAndAllowRecording()
        } else {
            phase = CameraExposurePhase.STABLE
            CameraExposureUpdate()
        }
    }

    fun onLuma(luma: Float, timestampMs: Long): CameraExposureUpdate {
        val normalized = luma.coerceIn(0f, 1f)
        val previous = smoothedLuma
        smoothedLuma = if (previous == null) {
            normalized
        } else {
            // With lumaSmoothing 0.12, a previous 0.50 and a new 0.80 give 0.50 + 0.30 × 0.12 =
            // 0.536, so a step change needs many samples to show.
            previous + ((normalized - previous) * lumaSmoothing.coerceIn(0f, 1f))
        }

        when (phase) {
            CameraExposurePhase.STABLE -> {
                // While stable, the baseline moves 2% of the gap toward the smoothed value per
                // sample, e.g. 0.40 toward 0.60 becomes 0.404.
                stableLuma = stableLuma?.let { current ->
                    current + ((smoothedLuma!! - current) * STABLE_BASELINE_ADAPTATION)
                } ?: smoothedLuma
                return CameraExposureUpdate()
            }

            CameraExposurePhase.LOCKED_FOR_RECORDING -> {
                // With no baseline yet, the current smoothed value becomes it, so that sample
                // never counts as a change.
                val baseline = stableLuma ?: smoothedLuma!!.also { stableLuma = it }
                // With threshold 0.18 and baseline 0.40, smoothed values of 0.58 or more, or 0.22
                // or less, count as changed.
                val changed = abs(smoothedLuma!! - baseline) >= sceneChangeThreshold
                if (!changed) {
                    sceneChangeStartedAtMs = null
                    return CameraExposureUpdate()
                }

                val start = sceneChangeStartedAtMs ?: timestampMs.also {
                    sceneChangeStartedAtMs = it
                }
                // The sentinel is tested explicitly because subtracting Long.MIN_VALUE from a
                // positive timestamp would overflow.
                val cooldownElapsed = lastRemeterAtMs == Long.MIN_VALUE ||
                    timestampMs - lastRemeterAtMs >= remeterCooldownMs
                // A change first seen at 10000 ms triggers at the first sample at or after 11500
                // ms, and the next re-meter cannot come before 14500 ms.
                if (timestampMs - start >= sustainedSceneChangeMs && cooldownElapsed) {
                    // recordingStartGranted stays true, so requests during the re-meter are still
                    // granted, and completion locks again because recordingRequested is still set.
                    phase = CameraExposurePhase.REMETERING
                    settlingStartedAtMs = timestampMs
                    lastRemeterAtMs = timestampMs
                    sceneChangeStartedAtMs = null
                    return CameraExposureUpdate(
                        commands = listOf(CameraExposureCommand.UNLOCK_3A, CameraExposureCommand.START_METERING)
                    )
                }
            }

            CameraExposurePhase.SETTLING,
            CameraExposurePhase.REMETERING,
            CameraExposurePhase.UNAVAILABLE -> return CameraExposureUpdate()
        }

        return CameraExposureUpdate()
    }

    fun onRecordingFinalized(timestampMs: Long): CameraExposureUpdate {
        // Recording flags are cleared before the availability check, so an unavailable coordinator
        // also forgets the request.
        recordingRequested = false
        recordingStartGranted = false
        sceneChangeStartedAtMs = null
        if (phase == CameraExposurePhase.UNAVAILABLE) return CameraExposureUpdate()

        // Unlike reset, this keeps the luma baselines and lastRemeterAtMs, so the re-meter
        // cooldown carries across takes.
        phase = CameraExposurePhase.SETTLING
        settlingStartedAtMs = timestampMs
        return CameraExposureUpdate(listOf(CameraExposureCommand.UNLOCK_3A, CameraExposureCommand.START_METERING))
    }

    /**
     * Returns no commands, so releasing a held lock is left to the caller; luma and timing fields
     * stay as they are until reset.
     */
    fun markUnavailable() {
        phase = CameraExposurePhase.UNAVAILABLE
        recordingRequested = false
        recordingStartGranted = false
        sceneChangeStartedAtMs = null
    }

    private fun lockAndAllowRecording(): CameraExposureUpdate {
        phase = CameraExposurePhase.LOCKED_FOR_RECORDING
        recordingStartGranted = true
        return CameraExposureUpdate(
            commands = listOf(CameraExposureCommand.LOCK_3A),
            recordingMayStart = true
        )
    }

    private companion object {
        const val STABLE_BASELINE_ADAPTATION = 0.02f
    }
}
