/*
 * Immutable playback snapshot of phase, scroll position and reset counter; auto-scroll is derived
 * solely from the PLAYING phase.
 */
package com.melbelio.app.ui.script

data class TeleprompterPlaybackState(
    val phase: TeleprompterPlaybackPhase = TeleprompterPlaybackPhase.READY,
    val position: TeleprompterScrollPosition = TeleprompterScrollPosition(),
    val resetGeneration: Long = 0L,
) {
    val shouldAutoScroll: Boolean
        get() = phase == TeleprompterPlaybackPhase.PLAYING
}
