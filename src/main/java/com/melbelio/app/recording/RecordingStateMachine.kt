/*
 * Pure reducer that folds recording transitions into session state and returns either a modified
 * copy or the unchanged state. Each branch checks the current phase first, so a transition
 * arriving in the wrong phase is ignored instead of raising an error.
 */
package com.melbelio.app.recording

object RecordingStateMachine {
    // Reported durations are clamped so the recorded duration never moves backwards.
    fun reduce(current: RecordingSessionState, transition: RecordingTransition): RecordingSessionState =
        when (transition) {
            // Only STARTING becomes ACTIVE; a late or repeated Started in any other phase, IDLE
            // included, leaves the state unchanged.
            RecordingTransition.Started -> {
                if (current.phase == RecordingPhase.STARTING) current.copy(phase = RecordingPhase.ACTIVE) else current
            }
            is RecordingTransition.Paused -> {
                // Pause applies only from ACTIVE; with 5_000 ns stored and 4_000 ns reported, the
                // duration stays 5_000 ns.
                if (current.phase == RecordingPhase.ACTIVE) {
                    current.copy(
                        phase = RecordingPhase.PAUSED,
                        recordedDurationNanos = transition.durationNanos.coerceAtLeast(current.recordedDurationNanos)
                    )
                } else current
            }
            is RecordingTransition.Resumed -> {
                if (current.phase == RecordingPhase.PAUSED) {
                    current.copy(
                        phase = RecordingPhase.ACTIVE,
                        recordedDurationNanos = transition.durationNanos.coerceAtLeast(current.recordedDurationNanos)
                    )
                } else current
            }
            is RecordingTransition.Status -> {
                // Status updates only the duration, never the phase, and is dropped in IDLE or
                // COMPLETED.
                if (current.isCaptureInProgress) {
                    current.copy(
                        recordedDurationNanos = transition.durationNanos.coerceAtLeast(current.recordedDurationNanos)
                    )
                } else current
            }
            RecordingTransition.StopRequested -> {
                if (current.isCaptureInProgress) current.copy(phase = RecordingPhase.STOPPING) else current
            }
            is RecordingTransition.Finalized -> {
                // Any in-progress phase completes, even STARTING with no Started yet, and
                // outputUri and errorMessage are overwritten with the transition's values, nulls
                // included.
                if (current.isCaptureInProgress) {
                    current.copy(
                        phase = RecordingPhase.COMPLETED,
                        recordedDurationNanos = transition.durationNanos.coerceAtLeast(
                            current.recordedDurationNanos
                        ),
                        outputUri = transition.outputUri,
                        errorMessage = transition.errorMessage
                    )
                } else current
            }
        }
}
