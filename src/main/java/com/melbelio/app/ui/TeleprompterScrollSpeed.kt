/*
 * Three teleprompter scroll speeds, each pairing a display label with a rate in dp per second.
 */
package com.melbelio.app.ui

enum class TeleprompterScrollSpeed(val label: String, val dpPerSecond: Float) {
    SLOW(label = "Slow", dpPerSecond = 32f),
    NORMAL(label = "Normal", dpPerSecond = 64f),
    FAST(label = "Fast", dpPerSecond = 104f),
}
