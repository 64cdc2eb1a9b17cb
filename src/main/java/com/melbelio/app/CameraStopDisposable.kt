/*
 * Ends a Compose DisposableEffect by detaching its lifecycle observer, then passing the shared
 * started flag, view model and camera manager to stopCamera.
 */
package com.melbelio.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.melbelio.app.camera.CameraManager
import com.melbelio.app.ui.MainViewModel
import kotlin.jvm.internal.Ref

internal class CameraStopDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val cameraStarted: Ref.BooleanRef,
    private val viewModel: MainViewModel,
    private val cameraManager: CameraManager
) : DisposableEffectResult {
    override fun dispose() {
        // Runs first, so the observer gets no more lifecycle events while the camera is being
        // stopped.
        lifecycleOwner.lifecycle.removeObserver(observer)
        stopCamera(cameraStarted, viewModel, cameraManager)
    }
}
