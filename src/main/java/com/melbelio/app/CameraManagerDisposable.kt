/*
 * Closes the held camera manager when its Compose DisposableEffect is disposed, such as on leaving
 * composition.
 */
package com.melbelio.app

import androidx.compose.runtime.DisposableEffectResult
import com.melbelio.app.camera.CameraManager

internal class CameraManagerDisposable(
    private val cameraManager: CameraManager
) : DisposableEffectResult {
    override fun dispose() {
        cameraManager.close()
    }
}
