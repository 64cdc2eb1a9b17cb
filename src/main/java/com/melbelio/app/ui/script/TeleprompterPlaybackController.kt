/*
 * Turns recording lifecycle events into teleprompter playback state, kept in one property that
 * only this controller can replace. Each onEvent call builds the next state from the current one
 * and returns it, while updatePosition records scroll position separately. Completion and reset
 * return to READY at the top and increment resetGeneration.
 */
package com.melbelio.app.ui.script

class TeleprompterPlaybackController {
    var state = TeleprompterPlaybackState()
        private set

    fun onEvent(event: TeleprompterPlaybackEvent): TeleprompterPlaybackState {
        state = when (event) {
            // Enters PLAYING from any phase, including STOPPED, and keeps the current scroll
            // position.
            TeleprompterPlaybackEvent.RECORDING_ACTIVE -> state.copy(
                phase = TeleprompterPlaybackPhase.PLAYING
            )

            // Pause acts only from PLAYING and resume only from PAUSED; in any other phase the
            // state is returned unchanged.
            TeleprompterPlaybackEvent.RECORDING_PAUSED -> {
                if (state.phase == TeleprompterPlaybackPhase.PLAYING) {
                    state.copy(phase = TeleprompterPlaybackPhase.PAUSED)
                } else {
                    state
                }
            }

            TeleprompterPlaybackEvent.RECORDING_RESUMED -> {
                if (state.phase == TeleprompterPlaybackPhase.PAUSED) {
                    state.copy(phase = TeleprompterPlaybackPhase.PLAYING)
                } else {
                    state
                }
            }

            TeleprompterPlaybackEvent.RECORDING_STOPPING -> {
                if (state.phase == TeleprompterPlaybackPhase.PLAYING ||
                    state.phase == TeleprompterPlaybackPhase.PAUSED
                ) {
                    state.copy(phase = TeleprompterPlaybackPhase.STOPPED)
                } else {
                    state
                }
            }

            TeleprompterPlaybackEvent.RECORDING_COMPLETED -> completeRecording()

            TeleprompterPlaybackEvent.RESET_REQUESTED -> reset(forceNewGeneration = true)
        }
        return state
    }

    fun updatePosition(position: TeleprompterScrollPosition): TeleprompterPlaybackState {
        state = state.copy(position = position)
        return state
    }

    private fun completeRecording(): TeleprompterPlaybackState {
        // When the state is already READY at item 0, offset 0, it is returned as is, so
        // resetGeneration does not grow on repeated completions.
        if (state.phase == TeleprompterPlaybackPhase.READY && isAtStart(state.position)) {
            return state
        }
        return reset(forceNewGeneration = true)
    }

    /**
     * Goes back to READY at the top; with forceNewGeneration true the generation rises by one, for
     * example from 3 to 4, so the new state is unequal to the old one even when phase and position
     * already match.
     */
    private fun reset(forceNewGeneration: Boolean): TeleprompterPlaybackState {
        return state.copy(
            phase = TeleprompterPlaybackPhase.READY,
            position = TeleprompterScrollPosition(),
            resetGeneration = if (forceNewGeneration) state.resetGeneration + 1 else state.resetGeneration,
        )
    }

    private fun isAtStart(position: TeleprompterScrollPosition): Boolean =
        position.firstVisibleItemIndex == 0 && position.firstVisibleItemScrollOffset == 0
}
