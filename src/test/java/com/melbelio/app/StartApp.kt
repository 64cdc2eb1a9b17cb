/*
 * Launches MainActivity under Robolectric with permissions granted and prints the screen's tags
 * and texts, giving a text view of the app without a device.
 */
package com.melbelio.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command (not part of the default test run): launches MainActivity under
 * Robolectric with its permissions granted and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(GrantPermissions()).around(compose)

    @Test
    fun start() {
        // CameraX looks for a camera on its own threads; the screen reports what it found.
        runCatching {
            // Waits up to 10 s for the "Ready" line to go away; runCatching swallows the timeout,
            // so the screen is printed either way.
            compose.waitUntil(CAMERA_WAIT_MS) {
                compose.screenLines().none { it.trim() == "Ready" }
            }
        }
        println("---- MelbeLio capture screen ----")
        compose.screenLines().forEach(::println)
        println("---------------------------------")
    }

    private companion object {
        const val CAMERA_WAIT_MS = 10_000L
    }
}
