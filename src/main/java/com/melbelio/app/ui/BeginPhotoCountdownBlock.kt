/*
 * Runs a photo timer: each second it writes the seconds left into the model's UI state, then
 * clears the countdown and flags a pending capture. Every update applies only while capture mode
 * is PHOTO, but the delays run regardless.
 */
package com.melbelio.app.ui

import com.melbelio.app.camera.CaptureMode
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal class BeginPhotoCountdownBlock(
    private val timerSeconds: Int,
    private val model: MainViewModel,
) {
    suspend fun execute() {
        // With timerSeconds 3 this shows 3, 2, 1; zero or less goes straight to the final update.
        repeat(timerSeconds) { index ->
            val secondsRemaining = timerSeconds - index
            model._uiState.update { state ->
                if (state.captureMode == CaptureMode.PHOTO) {
                    state.copy(
                        photoCountdownRemaining = secondsRemaining,
                    )
                } else {
                    state
                }
            }
            delay(1_000L)
        }
        model._uiState.update { state ->
            if (state.captureMode == CaptureMode.PHOTO) {
                state.copy(
                    photoCountdownRemaining = null,
                    pendingPhotoCapture = true,
                    lastActionMessage = "Capturing photo…",
                )
            } else {
                state
            }
        }
    }
}
