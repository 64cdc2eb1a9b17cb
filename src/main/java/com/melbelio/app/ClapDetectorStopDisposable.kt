/*
 * Disposes a Compose effect by unregistering its lifecycle observer and then calling stop on the
 * clap detector, where ClapDetectorDisposable calls close instead.
 */
package com.melbelio.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.melbelio.app.gesture.ClapDetector

internal class ClapDetectorStopDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val clapDetector: ClapDetector
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        clapDetector.stop()
    }
}
