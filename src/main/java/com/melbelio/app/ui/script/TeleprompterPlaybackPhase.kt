/*
 * Playback phases; READY follows a reset, and only PLAYING turns on auto-scroll.
 */
package com.melbelio.app.ui.script

enum class TeleprompterPlaybackPhase {
    READY,
    PLAYING,
    PAUSED,
    STOPPED,
}
