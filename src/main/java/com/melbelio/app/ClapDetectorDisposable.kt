/*
 * Closes the held clap detector when its Compose DisposableEffect is disposed.
 */
package com.melbelio.app

import androidx.compose.runtime.DisposableEffectResult
import com.melbelio.app.gesture.ClapDetector

internal class ClapDetectorDisposable(
    private val clapDetector: ClapDetector
) : DisposableEffectResult {
    override fun dispose() {
        clapDetector.close()
    }
}
