/*
 * Runs one CameraX binding at a time for a preview view. It binds preview, RGBA frame analysis and
 * either photo or video capture to a lifecycle, falling back across lenses and video qualities,
 * and reports capabilities, zoom, preview readiness and errors through the session's callbacks.
 * Exposure is driven by CameraExposureCoordinator: analysis frames supply luma samples, and each
 * coordinator update is carried out as focus-metering and Camera2 AE/AWB lock requests. A
 * recording start waits until the lock is applied or settling times out. While a recording runs,
 * restart, stop and close are deferred to its Finalize event. A generation counter and identity
 * checks on camera and session make late callbacks from a replaced binding do nothing.
 */
package com.melbelio.app.camera

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Log
import android.util.Size
import android.view.Surface
import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.CaptureRequestOptions
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraInfoUnavailableException
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.DynamicRange
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.ZoomState
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.MediaStoreOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.melbelio.app.BuildConfig
import java.io.Closeable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * Estimates frame brightness from a 12 × 8 grid of pixels at 1/13 to 12/13 of the height and 1/9
 * to 8/9 of the width. It reads the first plane as RGBA bytes and weights R, G and B by the
 * standard 0.2126, 0.7152 and 0.0722 luma weights into a 0..1 value. It returns 0.5 when there is
 * no plane or no grid pixel fits in the buffer.
 */
internal fun ImageProxy.sampleLuma(): Float {
    val plane = planes.firstOrNull() ?: return 0.5f
    val buffer = plane.buffer
    val centerWeightedSamples = mutableListOf<Float>()

    for (gridY in 1..12) {
        // For a height of 480 the rows are 36, 73 and so on up to 443; coerceIn matters only for
        // very small images.
        val y = (height * gridY / 13).coerceIn(0, height - 1)
        for (gridX in 1..8) {
            val x = (width * gridX / 9).coerceIn(0, width - 1)
            // Byte offset of the pixel's first channel; a sample is skipped when its third channel
            // byte would reach the buffer limit.
            val index = y * plane.rowStride + x * plane.pixelStride
            if (index + 2 >= buffer.limit()) continue
            val r = buffer.get(index).toInt() and 0xff
            val g = buffer.get(index + 1).toInt() and 0xff
            val b = buffer.get(index + 2).toInt() and 0xff
            centerWeightedSamples += (0.2126f * r + 0.7152f * g + 0.0722f * b) / 255f
        }
    }

    if (centerWeightedSamples.isEmpty()) return 0.5f

    // Trim saturated/dark outliers so a single bright background area or a small dark object does
    // not dominate the global metering average.
    centerWeightedSamples.sort()
    // Drops a fifth from each end, e.g. 96 samples lose 19 on each side and 58 are averaged; the
    // second bound guarantees at least one sample remains.
    val trim = minOf(centerWeightedSamples.size / 5, (centerWeightedSamples.size - 1) / 2)
    val retained = centerWeightedSamples.subList(trim, centerWeightedSamples.size - trim)
    return retained.sum() / retained.size
}

/**
 * Any other CameraX quality maps to null, and bindStableSession drops it with mapNotNull.
 */
internal fun Quality.toAppQuality(): VideoQuality? = when (this) {
    Quality.SD -> VideoQuality.SD_480
    Quality.HD -> VideoQuality.HD_720
    Quality.FHD -> VideoQuality.FHD_1080
    Quality.UHD -> VideoQuality.UHD_2160
    else -> null
}

internal fun VideoQuality.toCameraXQuality(): Quality = when (this) {
    VideoQuality.SD_480 -> Quality.SD
    VideoQuality.HD_720 -> Quality.HD
    VideoQuality.FHD_1080 -> Quality.FHD
    VideoQuality.UHD_2160 -> Quality.UHD
}


internal class CameraManager(private val context: Context) : Closeable {
    /**
     * Single analysis thread; it is shut down by close, or by the Finalize handling when close was
     * requested during a recording.
     */
    private val cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainExecutor: Executor = ContextCompat.getMainExecutor(context)
    private val mainHandler = Handler(Looper.getMainLooper())

    private var cameraProvider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    private var previewUseCase: Preview? = null
    private var analysisUseCase: ImageAnalysis? = null
    private var videoCaptureUseCase: VideoCapture<Recorder>? = null
    private var imageCaptureUseCase: ImageCapture? = null
    private var recording: Recording? = null
    private var photoCaptureInProgress = false
    private var zoomObserver: Observer<ZoomState>? = null
    private var zoomObserverCameraInfo: CameraInfo? = null
    private var cameraStateObserver: Observer<CameraState>? = null
    private var cameraStateObserverInfo: CameraInfo? = null
    private var previewStateObserver: Observer<PreviewView.StreamState>? = null
    private var previewStateObserverView: PreviewView? = null
    private val zoomRequestLimiter = ZoomRequestLimiter()
    private val exposureCoordinator = CameraExposureCoordinator()
    /**
     * Holds a start that is waiting on exposure; beginPendingRecording moves it to
     * recordingEventCallback once the Recording is created.
     */
    private var pendingRecordingEventCallback: ((RecordingEvent) -> Unit)? = null
    private var recordingEventCallback: ((RecordingEvent) -> Unit)? = null
    private var focusMeteringAction: FocusMeteringAction? = null
    private var threeACapabilities = ThreeACapabilities()
    /**
     * Kept across rebinds and clamped to each new camera's maximum.
     */
    private var desiredZoomRatio = 1f
    private var currentMaximumZoomRatio = 1f
    /**
     * Set after stop() is requested; it blocks repeat stops, pauses and resumes until Finalize
     * clears it.
     */
    private var recordingStopRequested = false
    /**
     * Bumped on every rebind, shutdown and exposure initialization; metering callbacks capture it
     * and do nothing when it has moved on.
     */
    private var exposureMeteringGeneration = 0L
    @Volatile
    private var lastAnalysisFrameAtMs = 0L
    private var lastRecoveryAtMs = 0L
    @Volatile
    private var lastExposureSampleAtMs = 0L

    private var activeSession: CameraSession? = null
    /**
     * These three fields record work deferred until the running recording finalizes: a restart, a
     * shutdown, and a close.
     */
    private var pendingCameraStart: CameraStartRequest? = null
    private var pendingCameraShutdown = false
    private var closeRequested = false

    /**
     * The coordinator decides whether settling really timed out; a granted update starts the
     * waiting recording once the lock request completes.
     */
    private val exposureSettleRunnable = Runnable {
        val update = exposureCoordinator.onSettlingTimeout(SystemClock.uptimeMillis())
        executeExposureUpdate(update) {
            startPendingRecordingIfReady(update)
        }
    }
    /**
     * Applies whatever ratio the limiter's flush returns; null means nothing is applied.
     */
    private val zoomFlushRunnable = Runnable {
        zoomRequestLimiter.flush(SystemClock.uptimeMillis())?.let(::applyZoomRatio)
    }

    fun startCamera(
        lifecycleOwner: LifecycleOwner,
        previewView: PreviewView,
        configuration: CameraConfiguration,
        onFrameAvailable: (ImageProxy, Boolean) -> Unit,
        onCapabilitiesChanged: (CameraCapabilities) -> Unit,
        onZoomStateChanged: (CameraZoomState) -> Unit,
        onPreviewReadyChanged: (Boolean) -> Unit,
        onError: (String) -> Unit,
    ) {
        val request = CameraStartRequest(
            lifecycleOwner = lifecycleOwner,
            previewView = previewView,
            configuration = configuration,
            onFrameAvailable = onFrameAvailable,
            onCapabilitiesChanged = onCapabilitiesChanged,
            onZoomStateChanged = onZoomStateChanged,
            onPreviewReadyChanged = onPreviewReadyChanged,
            onError = onError,
        )
        closeRequested = false

        // A new session cannot bind during a recording, so the request is parked and the recording
        // stopped; Finalize tears down, then starts the parked request.
        if (recording != null) {
            pendingCameraStart = request
            pendingCameraShutdown = true
            stopRecording()
            return
        }

        // With no recording, any start still waiting on exposure is cancelled and the old binding
        // torn down before binding again.
        cancelPendingRecording("Recording cancelled because the camera session changed.")
        completeCameraShutdown()
        performStartCamera(request)
    }

    private fun performStartCamera(request: CameraStartRequest) {
        val session = CameraSession(
            lifecycleOwner = request.lifecycleOwner,
            previewView = request.previewView,
            configuration = request.configuration,
            onFrameAvailable = request.onFrameAvailable,
            onCapabilitiesChanged = request.onCapabilitiesChanged,
            onZoomStateChanged = request.onZoomStateChanged,
            onPreviewReadyChanged = request.onPreviewReadyChanged,
            onError = request.onError,
        )
        // Registered before the provider is ready, so stopCamera can clear it and the identity
        // check in the listener skips binding.
        activeSession = session

        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener(
            {
                // Catches provider failures and the exceptions bindStableSession throws, e.g. when
                // no lens is available, and reports them through onError on the main executor.
                runCatching {
                    val provider = providerFuture.get()
                    cameraProvider = provider
                    // Stop may have cleared the session while provider initialization was in flight.
                    if (activeSession === session) {
                        bindStableSession(provider, session)
                    }
                }.onFailure { throwable ->
                    debugLog("Failed to start CameraX.", throwable)
                    request.onError(
                        throwable.message ?: "Failed to start camera.",
                    )
                }
            },
            mainExecutor,
        )
    }

    fun updateConfiguration(configuration: CameraConfiguration) {
        // A parked start takes the new configuration too, so the restart after Finalize uses it.
        pendingCameraStart = pendingCameraStart?.copy(configuration = configuration)
        val session = activeSession ?: return
        if (session.configuration == configuration) {
            return
        }
        // During a photo, recording or pending start the change is not stored, so it applies only
        // if the call is repeated afterwards.
        if (photoCaptureInProgress || recording != null || pendingRecordingEventCallback != null) {
            return
        }
        // Stored before the provider check, so a bind still pending from performStartCamera picks
        // it up.
        session.configuration = configuration
        val provider = cameraProvider ?: return
        runCatching {
            bindStableSession(provider, session)
        }.onFailure { throwable ->
            debugLog("Unable to apply camera configuration.", throwable)
            session.onPreviewReadyChanged(false)
            session.onError(
                throwable.message ?: "Could not update the camera configuration.",
            )
        }
    }

    /**
     * Never rebinds during capture or before a camera is bound, and returns true only when a
     * rebind was attempted and did not throw.
     */
    fun recoverIfStalled(
        timestampMs: Long = SystemClock.uptimeMillis(),
        stallThresholdMs: Long = CAMERA_STALL_THRESHOLD_MS,
    ): Boolean {
        if (
            recording != null ||
            photoCaptureInProgress ||
            pendingRecordingEventCallback != null ||
            camera == null
        ) {
            return false
        }
        val provider = cameraProvider ?: return false
        val session = activeSession ?: return false
        val lastFrameAt = lastAnalysisFrameAtMs
        // bindStableSession stamps this at bind time, so a camera that never delivers a frame
        // still counts as stalled.
        if (lastFrameAt == 0L || timestampMs - lastFrameAt < stallThresholdMs) {
            return false
        }
        // With the defaults, a last frame at 10000 ms and a call at 15200 ms rebinds; the next
        // recovery cannot happen before 27200 ms.
        if (timestampMs - lastRecoveryAtMs < CAMERA_RECOVERY_COOLDOWN_MS) {
            return false
        }
        lastRecoveryAtMs = timestampMs
        debugLog("Camera analysis stalled; rebinding the active capture session.")
        return runCatching {
            bindStableSession(provider, session)
        }.onFailure { throwable ->
            debugLog("Camera recovery failed.", throwable)
            session.onPreviewReadyChanged(false)
            session.onError(
                throwable.message ?: "Camera recovery failed.",
            )
        }.isSuccess
    }

    fun stopCamera() {
        pendingCameraStart = null
        // A start still waiting on exposure has no Recording yet, so it is cancelled and shutdown
        // completes at once.
        if (pendingRecordingEventCallback != null) {
            pendingCameraShutdown = true
            val callback = pendingRecordingEventCallback
            pendingRecordingEventCallback = null
            mainHandler.removeCallbacks(exposureSettleRunnable)
            callback?.invoke(
                RecordingEvent.Cancelled(
                    "Recording cancelled because the camera stopped.",
                ),
            )
            completeCameraShutdown()
            return
        }
        // With a recording, shutdown waits for the Finalize event that stopRecording triggers.
        if (recording != null) {
            pendingCameraShutdown = true
            stopRecording()
            return
        }
        completeCameraShutdown()
    }

    /**
     * Undoes a binding and resets cached state; clearSession=false keeps activeSession when a
     * restart parked during recording follows.
     */
    private fun completeCameraShutdown(clearSession: Boolean = true) {
        pendingCameraShutdown = false
        mainHandler.removeCallbacks(zoomFlushRunnable)
        mainHandler.removeCallbacks(exposureSettleRunnable)
        // Invalidates metering callbacks and configureMetering runs still in flight from the old
        // binding.
        exposureMeteringGeneration += 1L
        exposureCoordinator.markUnavailable()
        removeZoomObserver()
        removePreviewStateObserver()
        removeCameraStateObserver()
        analysisUseCase?.clearAnalyzer()
        previewUseCase?.surfaceProvider = null
        cameraProvider?.unbindAll()
        camera = null
        if (clearSession) {
            activeSession = null
        }
        previewUseCase = null
        analysisUseCase = null
        videoCaptureUseCase = null
        imageCaptureUseCase = null
        currentMaximumZoomRatio = 1f
        focusMeteringAction = null
        threeACapabilities = ThreeACapabilities()
        // Zero disables stall recovery until the next bind.
        lastAnalysisFrameAtMs = 0L
        lastExposureSampleAtMs = 0L
        zoomRequestLimiter.reset()
    }

    fun setZoomRatio(zoomRatio: Float) {
        // Clamped to 1 up to the current maximum, which is itself capped at USER_ZOOM_LIMIT.
        desiredZoomRatio = zoomRatio.coerceIn(1f, currentMaximumZoomRatio.coerceAtLeast(1f))
        val nowMs = SystemClock.uptimeMillis()
        val immediateRatio = zoomRequestLimiter.offer(
            requestedRatio = desiredZoomRatio,
            maximumRatio = currentMaximumZoomRatio,
            timestampMs = nowMs,
        )
        // When the limiter returns a ratio it is applied now; otherwise one flush is scheduled 33
        // ms later, replacing any flush already scheduled.
        if (immediateRatio != null) {
            applyZoomRatio(immediateRatio)
            return
        }
        mainHandler.removeCallbacks(zoomFlushRunnable)
        mainHandler.postDelayed(zoomFlushRunnable, ZOOM_UPDATE_INTERVAL_MS)
    }

    override fun close() {
        closeRequested = true
        pendingCameraStart = null
        if (pendingRecordingEventCallback != null) {
            cancelPendingRecording("Recording cancelled because the camera closed.")
            completeCameraShutdown()
            cameraExecutor.shutdown()
            return
        }
        // Unlike stopCamera, this also shuts the executor down, here or after Finalize when a
        // recording must end first.
        if (recording != null) {
            pendingCameraShutdown = true
            stopRecording()
        } else {
            completeCameraShutdown()
            cameraExecutor.shutdown()
        }
    }

    fun startRecording(onEvent: (RecordingEvent) -> Unit) {
        // A second start and a missing video use case (as in photo mode) are both answered with an
        // Error event.
        if (recording != null || pendingRecordingEventCallback != null) {
            onEvent(RecordingEvent.Error("A recording is already in progress."))
            return
        }
        val captureUseCase = videoCaptureUseCase
        if (captureUseCase == null) {
            onEvent(RecordingEvent.Error("Video capture is not ready."))
            return
        }

        pendingRecordingEventCallback = onEvent
        val exposureUpdate = exposureCoordinator.requestRecording(SystemClock.uptimeMillis())
        // If the update carries LOCK_3A, the start waits for the lock request to complete;
        // otherwise readiness is checked right away.
        executeExposureUpdate(exposureUpdate) {
            startPendingRecordingIfReady(exposureUpdate)
        }
        // When the coordinator says to wait, the settle runnable is posted for the remaining time
        // (at least 1 ms); e.g. 400 ms into settling it fires 1100 ms later.
        if (!exposureUpdate.recordingMayStart) {
            mainHandler.removeCallbacks(exposureSettleRunnable)
            mainHandler.postDelayed(
                exposureSettleRunnable,
                exposureUpdate.recordingWaitRemainingMs.coerceAtLeast(1L),
            )
        }
    }

    private fun beginPendingRecording() {
        // The waiting callback is taken and cleared first, so the lock completion and the settle
        // runnable together start at most one recording.
        val onEvent = pendingRecordingEventCallback ?: return
        pendingRecordingEventCallback = null
        mainHandler.removeCallbacks(exposureSettleRunnable)

        val captureUseCase = videoCaptureUseCase
        // The coordinator is told the take ended, so it unlocks and restarts settling.
        if (captureUseCase == null) {
            onEvent(RecordingEvent.Error("Video capture is not ready."))
            executeExposureUpdate(exposureCoordinator.onRecordingFinalized(SystemClock.uptimeMillis()))
            return
        }

        runCatching {
            // The name uses local time to the millisecond, so takes made in the same second get
            // distinct names.
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())
            val fileName = "AirTake_$timestamp.mp4"
            val contentValues = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                // The relative-path column exists only from Android 10 (API 29), so older versions
                // get no subfolder entry.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(
                        MediaStore.Video.Media.RELATIVE_PATH,
                        "${android.os.Environment.DIRECTORY_MOVIES}/AirTake",
                    )
                }
            }

            val outputOptions = MediaStoreOutputOptions.Builder(
                context.contentResolver,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            )
                .setContentValues(contentValues)
                .build()

            val pendingRecording = captureUseCase.output
                .prepareRecording(context, outputOptions)

            // Audio is included only if RECORD_AUDIO is granted at this moment; otherwise the take
            // is silent.
            if (
                ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                pendingRecording.withAudioEnabled()
            }

            // Set before start() so the first event delivered on the main executor finds the
            // callback.
            recordingEventCallback = onEvent
            recordingStopRequested = false
            recording = pendingRecording.start(mainExecutor, ::handleRecordingEvent)
        }.onFailure { throwable ->
            recording = null
            recordingEventCallback = null
            recordingStopRequested = false
            executeExposureUpdate(exposureCoordinator.onRecordingFinalized(SystemClock.uptimeMillis()))
            onEvent(
                RecordingEvent.Error(
                    throwable.message ?: "Failed to start recording.",
                ),
            )
        }
    }

    private fun handleRecordingEvent(event: VideoRecordEvent) {
        // Events that arrive after Finalize has cleared the callback are ignored.
        val callback = recordingEventCallback ?: return
        val durationNs = event.recordingStats.recordedDurationNanos

        when (event) {
            is VideoRecordEvent.Start -> callback(RecordingEvent.Started)
            is VideoRecordEvent.Pause -> callback(RecordingEvent.Paused(durationNs))
            is VideoRecordEvent.Resume -> callback(RecordingEvent.Resumed(durationNs))
            is VideoRecordEvent.Status -> {
                callback(
                    RecordingEvent.Status(
                        durationNanos = durationNs,
                        bytesRecorded = event.recordingStats.numBytesRecorded,
                    ),
                )
            }

            is VideoRecordEvent.Finalize -> {
                recording = null
                recordingEventCallback = null
                recordingStopRequested = false
                // Uri.EMPTY means no output file; it becomes null here.
                val outputUri = event.outputResults.outputUri.takeIf { uri -> uri != Uri.EMPTY }
                // Only errors in RECOVERABLE_FINALIZE_ERRORS that still produced a URI become a
                // saved take with a warning instead of an error.
                val hasRecoverableOutput = outputUri != null && event.error in RECOVERABLE_FINALIZE_ERRORS
                val warningMessage: String?
                val errorMessage = when {
                    event.hasError() && hasRecoverableOutput -> {
                        warningMessage = when (event.error) {
                            VideoRecordEvent.Finalize.ERROR_FILE_SIZE_LIMIT_REACHED ->
                                "File size limit reached. The take was saved."

                            VideoRecordEvent.Finalize.ERROR_INSUFFICIENT_STORAGE ->
                                "Storage is full. The take was saved up to that point."

                            VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED ->
                                "Duration limit reached. The take was saved."

                            else ->
                                "Camera stopped, so recording ended. The take was saved."
                        }
                        null
                    }

                    event.hasError() && event.error == VideoRecordEvent.Finalize.ERROR_NO_VALID_DATA ->
                        "The take was too short to save.".also { warningMessage = null }

                    event.hasError() ->
                        (event.cause?.message ?: "Recording error code ${event.error}")
                            .also { warningMessage = null }

                    else -> {
                        warningMessage = null
                        null
                    }
                }
                if (event.hasError()) {
                    debugLog("Recording finalized with error ${event.error}", event.cause)
                }
                // The uri is passed only when there is no error message, so a recoverable finalize
                // still hands over the file.
                val finalizedEvent = RecordingEvent.Finalized(
                    error = errorMessage,
                    uri = outputUri?.takeIf { errorMessage == null },
                    durationNanos = durationNs,
                    warning = warningMessage,
                )

                // The parked restart is read before teardown, so completeCameraShutdown keeps the
                // session when a restart follows.
                val pendingRestart = pendingCameraStart
                pendingCameraStart = null
                // The unlock is sent directly, and before completeCameraShutdown, because
                // setThreeALock returns early once camera is null and markUnavailable emits no
                // commands; otherwise onRecordingFinalized unlocks and re-meters.
                if (pendingCameraShutdown || closeRequested) {
                    setThreeALock(locked = false)
                    completeCameraShutdown(clearSession = pendingRestart == null)
                } else {
                    executeExposureUpdate(exposureCoordinator.onRecordingFinalized(SystemClock.uptimeMillis()))
                }
                // The callback runs after teardown and before any restart.
                callback(finalizedEvent)
                if (closeRequested) {
                    // The executor is shut down only now, because close deferred it until the
                    // recording finalized.
                    cameraExecutor.shutdown()
                } else if (pendingRestart != null) {
                    performStartCamera(pendingRestart)
                }
            }
        }
    }

    /**
     * Returns false with no recording or after a stop was requested; a pause that throws reports a
     * non-terminal Error and also returns false.
     */
    fun pauseRecording(): Boolean {
        val activeRecording = recording ?: return false
        if (recordingStopRequested) {
            return false
        }
        return runCatching {
            activeRecording.pause()
        }.onFailure { throwable ->
            recordingEventCallback?.invoke(
                RecordingEvent.Error(
                    throwable.message ?: "Failed to pause recording.",
                    terminal = false,
                ),
            )
        }.isSuccess
    }

    /**
     * Follows the same rules as pauseRecording.
     */
    fun resumeRecording(): Boolean {
        val activeRecording = recording ?: return false
        if (recordingStopRequested) {
            return false
        }
        return runCatching {
            activeRecording.resume()
        }.onFailure { throwable ->
            recordingEventCallback?.invoke(
                RecordingEvent.Error(
                    throwable.message ?: "Failed to resume recording.",
                    terminal = false,
                ),
            )
        }.isSuccess
    }

    fun stopRecording() {
        // With no Recording, a start still waiting on exposure is cancelled instead.
        if (recording == null) {
            cancelPendingRecording("Recording start cancelled.")
            return
        }
        if (recordingStopRequested) {
            return
        }
        // Set before stop() so repeated calls return early; reset on failure so the stop can be
        // retried.
        recordingStopRequested = true
        runCatching {
            recording?.stop()
        }.onFailure { throwable ->
            recordingStopRequested = false
            recordingEventCallback?.invoke(
                RecordingEvent.Error(
                    throwable.message ?: "Failed to stop recording.",
                    terminal = false,
                ),
            )
        }
    }

    private fun cancelPendingRecording(message: String) {
        // The settle timer is cancelled first so it cannot begin the recording; the coordinator is
        // finalized even when no request was waiting.
        mainHandler.removeCallbacks(exposureSettleRunnable)
        val callback = pendingRecordingEventCallback
        pendingRecordingEventCallback = null
        executeExposureUpdate(exposureCoordinator.onRecordingFinalized(SystemClock.uptimeMillis()))
        callback?.invoke(RecordingEvent.Cancelled(message))
    }

    private fun startPendingRecordingIfReady(update: CameraExposureUpdate) {
        // The null check makes a lock completion or settle timeout arriving after the start do
        // nothing.
        if (update.recordingMayStart && pendingRecordingEventCallback != null) {
            beginPendingRecording()
        }
    }

    fun takePhoto(onEvent: (PhotoEvent) -> Unit) {
        // One photo at a time; while the flag is set it also blocks configuration changes and
        // stall recovery.
        if (photoCaptureInProgress) {
            onEvent(PhotoEvent.Error("A photo is already being saved."))
            return
        }
        val captureUseCase = imageCaptureUseCase
        if (captureUseCase == null) {
            onEvent(PhotoEvent.Error("Photo capture is not ready."))
            return
        }

        photoCaptureInProgress = true
        try {
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())
            val contentValues = ContentValues().apply {
                put(
                    MediaStore.Images.Media.DISPLAY_NAME,
                    "AirTake_$timestamp.jpg",
                )
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(
                        MediaStore.Images.Media.RELATIVE_PATH,
                        "${android.os.Environment.DIRECTORY_PICTURES}/AirTake",
                    )
                }
            }
            val outputOptions = ImageCapture.OutputFileOptions.Builder(
                context.contentResolver,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                contentValues,
            ).build()

            captureUseCase.takePicture(
                outputOptions,
                mainExecutor,
                object : ImageCapture.OnImageSavedCallback {
                    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                        photoCaptureInProgress = false
                        onEvent(PhotoEvent.Saved(outputFileResults.savedUri))
                    }

                    override fun onError(exception: ImageCaptureException) {
                        photoCaptureInProgress = false
                        onEvent(
                            PhotoEvent.Error(
                                exception.message ?: "Failed to take photo.",
                            ),
                        )
                    }
                },
            )
        } catch (exception: Exception) {
            // Synchronous failures while building options or calling takePicture clear the flag
            // here as well.
            photoCaptureInProgress = false
            onEvent(
                PhotoEvent.Error(
                    exception.message ?: "Failed to take photo.",
                ),
            )
        }
    }

    /**
     * Rebinds from scratch. It marks preview not ready, invalidates exposure work, detaches
     * observers and unbinds everything. It then binds preview, analysis and one capture use case
     * with fallbacks, and restores exposure, observers, zoom and capabilities.
     */
    private fun bindStableSession(
        provider: ProcessCameraProvider,
        session: CameraSession,
    ) {
        // Stamped now so the stall check measures from this bind, not from a frame of the previous
        // one.
        lastAnalysisFrameAtMs = SystemClock.uptimeMillis()
        session.onPreviewReadyChanged(false)
        mainHandler.removeCallbacks(exposureSettleRunnable)
        exposureMeteringGeneration += 1L
        exposureCoordinator.markUnavailable()
        removeZoomObserver()
        removePreviewStateObserver()
        removeCameraStateObserver()
        analysisUseCase?.clearAnalyzer()
        previewUseCase?.surfaceProvider = null
        provider.unbindAll()

        // A lens lookup failure throws IllegalStateException, which every caller of this method
        // catches with runCatching.
        val availableLenses = availableCameraLenses(provider)
        val cameraSelection = selectCamera(
            provider = provider,
            requestedLens = session.configuration.cameraLens,
            availableLenses = availableLenses,
        )
        val cameraSelector = cameraSelection.selector
        val activeLens = cameraSelection.lens
        val isFrontCamera = activeLens == CameraLens.FRONT
        val boundCameraInfo = cameraSelector
            .filter(provider.availableCameraInfos)
            .firstOrNull()
            ?: error("No compatible camera information is available.")

        val supportedQualities = Recorder.getVideoCapabilities(boundCameraInfo)
            .getSupportedQualities(DynamicRange.SDR)
            .mapNotNull { it.toAppQuality() }
            .toSet()
        // Binding and recommendation fall back to HD/SD when the device reports no known quality.
        val fallbackQualities = supportedQualities
            .ifEmpty { setOf(VideoQuality.HD_720, VideoQuality.SD_480) }
        // e.g. an FHD preference with support {HD, FHD, UHD} gives [FHD, HD, UHD].
        val qualityCandidates = CameraQualityResolver.candidates(
            preference = session.configuration.videoQualityPreference,
            supported = fallbackQualities,
        )
        // Uses the display rotation at bind time, or rotation 0 when the view has no display.
        val targetRotation = session.previewView.display?.rotation ?: Surface.ROTATION_0
        val preview = createPreview(targetRotation)
        val analysis = createAnalysis(targetRotation, isFrontCamera, session)

        previewUseCase = preview
        analysisUseCase = analysis

        var boundCamera: Camera? = null
        var selectedQuality: VideoQuality? = null
        var bindError: Throwable? = null
        videoCaptureUseCase = null
        imageCaptureUseCase = null

        // Photo mode tries a single binding; video mode tries each quality in order until one
        // binds.
        if (session.configuration.captureMode == CaptureMode.PHOTO) {
            val photoUseCase = createImageCapture(targetRotation)
            runCatching {
                provider.unbindAll()
                provider.bindToLifecycle(
                    session.lifecycleOwner,
                    cameraSelector,
                    preview,
                    analysis,
                    photoUseCase,
                )
            }.onSuccess { boundInstance ->
                boundCamera = boundInstance
                imageCaptureUseCase = photoUseCase
            }.onFailure { throwable ->
                bindError = throwable
                debugLog("Unable to bind photo capture.", throwable)
            }
        } else {
            // forEach cannot break, so once a camera is bound each later iteration returns at
            // once.
            qualityCandidates.forEach { quality ->
                if (boundCamera != null) {
                    return@forEach
                }
                val captureUseCase = createVideoCapture(quality)
                runCatching {
                    // Unbinding before each attempt leaves nothing from a failed attempt bound.
                    provider.unbindAll()
                    provider.bindToLifecycle(
                        session.lifecycleOwner,
                        cameraSelector,
                        preview,
                        analysis,
                        captureUseCase,
                    )
                }.onSuccess { boundInstance ->
                    boundCamera = boundInstance
                    videoCaptureUseCase = captureUseCase
                    selectedQuality = quality
                }.onFailure { throwable ->
                    bindError = throwable
                    debugLog(
                        "Unable to bind ${quality.label}; trying fallback.",
                        throwable,
                    )
                }
            }
        }

        // If every capture binding failed, preview and analysis are bound alone and the capture
        // failure is reported; if that bind also fails, onError is called twice.
        if (boundCamera == null) {
            videoCaptureUseCase = null
            imageCaptureUseCase = null
            provider.unbindAll()
            boundCamera = runCatching {
                provider.bindToLifecycle(
                    session.lifecycleOwner,
                    cameraSelector,
                    preview,
                    analysis,
                )
            }.onFailure { throwable ->
                session.onError(throwable.message ?: "Failed to bind camera preview.")
            }.getOrNull()
            session.onError(
                bindError?.message ?: "${session.configuration.captureMode.name.lowercase(Locale.ROOT)} capture is unavailable with this camera configuration.",
            )
        }

        camera = boundCamera
        // The surface is attached after binding, for whichever bind succeeded.
        preview.surfaceProvider = session.previewView.surfaceProvider
        // Exposure setup and the state observer need a bound camera; with none, zoom stays at the
        // 5× cap.
        boundCamera?.let { initializeExposure(it, session) }
        boundCamera?.let { observeCameraState(it, session) }
        observePreviewState(session)
        val zoomState = boundCamera?.cameraInfo?.zoomState?.value
        // The limit is the smaller of USER_ZOOM_LIMIT and the device maximum, never below 1; a
        // device maximum of 10 gives 5, of 2 gives 2, and an unknown state gives 5.
        currentMaximumZoomRatio = min(
            USER_ZOOM_LIMIT,
            zoomState?.maxZoomRatio ?: USER_ZOOM_LIMIT,
        ).coerceAtLeast(1f)
        desiredZoomRatio = desiredZoomRatio.coerceIn(1f, currentMaximumZoomRatio)

        // supportedVideoQualities is the real, possibly empty set, while the recommendation uses
        // the HD/SD fallback; resolvedVideoQuality is null in photo mode or when no video binding
        // succeeded.
        session.onCapabilitiesChanged(
            CameraCapabilities(
                maximumZoomRatio = currentMaximumZoomRatio,
                supportedVideoQualities = supportedQualities,
                recommendedVideoQuality = CameraQualityResolver.recommended(fallbackQualities),
                resolvedVideoQuality = selectedQuality,
                availableCameraLenses = availableLenses,
                activeCameraLens = activeLens,
            ),
        )

        boundCamera?.let { observeZoomState(it, session) }
        zoomRequestLimiter.reset()
        // Reapplies the desired zoom to the new camera through a freshly reset limiter.
        setZoomRatio(desiredZoomRatio)
    }

    /**
     * Aims for 1920×1080 at 16:9, trying the closest higher size and then lower ones, and prefers
     * resolution over frame rate.
     */
    private fun createPreview(targetRotation: Int): Preview {
        val resolutionSelector = ResolutionSelector.Builder()
            .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
            .setResolutionStrategy(
                ResolutionStrategy(
                    Size(PREVIEW_TARGET_WIDTH, PREVIEW_TARGET_HEIGHT),
                    ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
                ),
            )
            .setAllowedResolutionMode(ResolutionSelector.PREFER_HIGHER_RESOLUTION_OVER_CAPTURE_RATE)
            .build()
        return Preview.Builder()
            .setResolutionSelector(resolutionSelector)
            .setTargetRotation(targetRotation)
            .build()
    }

    /**
     * Targets 640×480 with 16:9 preferred and frame rate over resolution; keep-only-latest drops
     * frames while the analyzer is busy, and RGBA_8888 is the layout sampleLuma reads.
     */
    private fun createAnalysis(
        targetRotation: Int,
        isFrontCamera: Boolean,
        session: CameraSession,
    ): ImageAnalysis {
        val resolutionSelector = ResolutionSelector.Builder()
            .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
            .setResolutionStrategy(
                ResolutionStrategy(
                    Size(ANALYSIS_TARGET_WIDTH, ANALYSIS_TARGET_HEIGHT),
                    ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
                ),
            )
            .setAllowedResolutionMode(ResolutionSelector.PREFER_CAPTURE_RATE_OVER_HIGHER_RESOLUTION)
            .build()
        return ImageAnalysis.Builder()
            .setResolutionSelector(resolutionSelector)
            .setTargetRotation(targetRotation)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
            .build()
            .also { analysis ->
                analysis.setAnalyzer(cameraExecutor) { image ->
                    val frameAt = SystemClock.uptimeMillis()
                    lastAnalysisFrameAtMs = frameAt
                    // Samples at most every 200 ms, and only while no recording is running or
                    // waiting to start.
                    if (
                        recording == null &&
                        pendingRecordingEventCallback == null &&
                        frameAt - lastExposureSampleAtMs >= EXPOSURE_SAMPLE_INTERVAL_MS
                    ) {
                        lastExposureSampleAtMs = frameAt
                        val luma = image.sampleLuma()
                        mainHandler.post {
                            // Dropped if the session was replaced before the main thread ran it.
                            if (activeSession === session) {
                                executeExposureUpdate(exposureCoordinator.onLuma(luma, frameAt))
                            }
                        }
                    }
                    // The analyzer does not close the image here; it passes it on with the
                    // front-camera flag.
                    session.onFrameAvailable(image, isFrontCamera)
                }
            }
    }

    /**
     * The Recorder gets a single quality, so a failed bind moves bindStableSession to the next
     * candidate.
     */
    private fun createVideoCapture(quality: VideoQuality): VideoCapture<Recorder> {
        val recorder = Recorder.Builder()
            .setQualitySelector(QualitySelector.from(quality.toCameraXQuality()))
            .build()
        return VideoCapture.withOutput(recorder)
    }

    private fun createImageCapture(targetRotation: Int): ImageCapture {
        return ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .setTargetRotation(targetRotation)
            .build()
    }

    private fun observeZoomState(boundCamera: Camera, session: CameraSession) {
        val cameraInfo = boundCamera.cameraInfo
        // Each update refreshes the cached maximum that setZoomRatio and applyZoomRatio clamp to.
        val observer = Observer<ZoomState> { zoomState ->
            val maximumRatio = min(
                USER_ZOOM_LIMIT,
                zoomState.maxZoomRatio,
            ).coerceAtLeast(1f)
            currentMaximumZoomRatio = maximumRatio
            session.onZoomStateChanged(
                CameraZoomState(
                    zoomRatio = zoomState.zoomRatio.coerceIn(1f, maximumRatio),
                    maximumZoomRatio = maximumRatio,
                ),
            )
        }
        // The observer and its CameraInfo are stored so removeZoomObserver detaches from the same
        // LiveData.
        zoomObserver = observer
        zoomObserverCameraInfo = cameraInfo
        cameraInfo.zoomState.observe(session.lifecycleOwner, observer)
    }

    private fun removeZoomObserver() {
        zoomObserver?.let { observer ->
            zoomObserverCameraInfo?.zoomState?.removeObserver(observer)
        }
        zoomObserver = null
        zoomObserverCameraInfo = null
    }

    private fun observePreviewState(session: CameraSession) {
        val observer = Observer<PreviewView.StreamState> { state ->
            // CameraX reports STREAMING after Preview has provided at least one frame.
            session.onPreviewReadyChanged(state == PreviewView.StreamState.STREAMING)
        }
        // The view is stored so the observer can be removed even after the session changes.
        previewStateObserver = observer
        previewStateObserverView = session.previewView
        session.previewView.previewStreamState.observe(session.lifecycleOwner, observer)
    }

    private fun removePreviewStateObserver() {
        previewStateObserver?.let { observer ->
            previewStateObserverView?.previewStreamState?.removeObserver(observer)
        }
        previewStateObserver = null
        previewStateObserverView = null
    }

    private fun observeCameraState(boundCamera: Camera, session: CameraSession) {
        val cameraInfo = boundCamera.cameraInfo
        // Any state other than OPEN, and any error, marks the preview not ready; the preview
        // stream observer turns it back on at STREAMING.
        val observer = Observer<CameraState> { state ->
            when (state.type) {
                CameraState.Type.PENDING_OPEN,
                CameraState.Type.OPENING,
                CameraState.Type.CLOSING,
                CameraState.Type.CLOSED -> session.onPreviewReadyChanged(false)

                CameraState.Type.OPEN -> debugLog("Camera device opened.")
            }
            state.error?.let { error ->
                // Keep this observer non-fatal; the stall check in recoverIfStalled handles
                // a stream that does not come back.
                debugLog(
                    "Camera state error ${error.code}; health recovery will monitor frames.",
                )
                session.onPreviewReadyChanged(false)
            }
        }
        cameraStateObserver = observer
        cameraStateObserverInfo = cameraInfo
        cameraInfo.cameraState.observe(session.lifecycleOwner, observer)
    }

    private fun removeCameraStateObserver() {
        cameraStateObserver?.let { observer ->
            cameraStateObserverInfo?.cameraState?.removeObserver(observer)
        }
        cameraStateObserver = null
        cameraStateObserverInfo = null
    }

    private fun initializeExposure(boundCamera: Camera, session: CameraSession) {
        exposureMeteringGeneration += 1L
        val generation = exposureMeteringGeneration
        // Marked unavailable until metering is configured, so a recording requested in between is
        // granted without a lock.
        exposureCoordinator.markUnavailable()
        focusMeteringAction = null
        threeACapabilities = queryThreeACapabilities(boundCamera.cameraInfo)

        val configureMetering = {
            if (
                generation == exposureMeteringGeneration &&
                camera === boundCamera &&
                activeSession === session
            ) {
                // Clamped to at least 1 so the metering point is built even before layout has
                // finished.
                val width = session.previewView.width.coerceAtLeast(1)
                val height = session.previewView.height.coerceAtLeast(1)
                // Metering point at the horizontal center, 42% down the view, with size 0.42; e.g.
                // a 1080×1920 view gives (540, 806.4).
                val meteringPoint = session.previewView.meteringPointFactory.createPoint(
                    width * METERING_POINT_X,
                    height * METERING_POINT_Y,
                    METERING_POINT_SIZE,
                )
                val preferredAction = FocusMeteringAction.Builder(
                    meteringPoint,
                    FocusMeteringAction.FLAG_AF or
                        FocusMeteringAction.FLAG_AE or
                        FocusMeteringAction.FLAG_AWB,
                )
                    .setAutoCancelDuration(
                        METERING_AUTO_CANCEL_SECONDS,
                        TimeUnit.SECONDS,
                    )
                    .build()
                val exposureOnlyAction = FocusMeteringAction.Builder(
                    meteringPoint,
                    FocusMeteringAction.FLAG_AE or
                        FocusMeteringAction.FLAG_AWB,
                )
                    .setAutoCancelDuration(
                        METERING_AUTO_CANCEL_SECONDS,
                        TimeUnit.SECONDS,
                    )
                    .build()
                // AF+AE+AWB is preferred, then AE+AWB; with neither supported, the coordinator
                // resets as unavailable and recordings start without waiting.
                focusMeteringAction = when {
                    boundCamera.cameraInfo.isFocusMeteringSupported(preferredAction) -> preferredAction
                    boundCamera.cameraInfo.isFocusMeteringSupported(exposureOnlyAction) -> exposureOnlyAction
                    else -> null
                }
                executeExposureUpdate(
                    exposureCoordinator.reset(
                        timestampMs = SystemClock.uptimeMillis(),
                        meteringAvailable = focusMeteringAction != null,
                    ),
                )
                debugLog(
                    "3A initialized: metering=${focusMeteringAction != null}, " +
                        "aeLock=${threeACapabilities.aeLock}, " +
                        "awbLock=${threeACapabilities.awbLock}",
                )
            }
        }

        // Without a measured size, setup is deferred with previewView.post; the generation check
        // covers a rebind in between.
        if (session.previewView.width > 0 && session.previewView.height > 0) {
            configureMetering()
        } else {
            session.previewView.post { configureMetering() }
        }
    }

    private fun executeExposureUpdate(
        update: CameraExposureUpdate,
        afterLockApplied: (() -> Unit)? = null,
    ) {
        // Runs commands in list order. afterLockApplied runs when the LOCK_3A request completes,
        // or at once when the update has no lock command, so a start never waits on a lock that
        // was not requested.
        var startedLockRequest = false
        update.commands.forEach { command ->
            when (command) {
                CameraExposureCommand.START_METERING -> startFocusAndMetering()
                CameraExposureCommand.LOCK_3A -> {
                    startedLockRequest = true
                    setThreeALock(locked = true, onApplied = afterLockApplied)
                }

                CameraExposureCommand.UNLOCK_3A -> setThreeALock(locked = false)
            }
        }
        if (!startedLockRequest) {
            afterLockApplied?.invoke()
        }
    }

    private fun startFocusAndMetering() {
        // Returns before arming the timeout when there is no camera or action, which leaves the
        // coordinator's phase unchanged.
        val meteringCamera = camera ?: return
        val meteringAction = focusMeteringAction ?: return
        val generation = exposureMeteringGeneration
        mainHandler.removeCallbacks(exposureSettleRunnable)
        // Armed before the action starts, so a metering call that never completes still ends
        // settling after 1500 ms.
        mainHandler.postDelayed(
            exposureSettleRunnable,
            EXPOSURE_SETTLE_TIMEOUT_MS,
        )
        // Any earlier action is cancelled first; a throw from the cancel is ignored.
        runCatching { meteringCamera.cameraControl.cancelFocusAndMetering() }
        // A synchronous failure is treated as completed metering, so a waiting recording does not
        // sit until the timeout.
        val future = runCatching {
            meteringCamera.cameraControl.startFocusAndMetering(meteringAction)
        }.getOrElse { throwable ->
            debugLog("Unable to start CameraX focus/metering.", throwable)
            val update = exposureCoordinator.onMeteringCompleted(
                timestampMs = SystemClock.uptimeMillis(),
                successful = false,
            )
            executeExposureUpdate(update) {
                startPendingRecordingIfReady(update)
            }
            return
        }
        future.addListener(
            {
                // Results from an older generation or a replaced camera are ignored.
                if (generation != exposureMeteringGeneration || camera !== meteringCamera) {
                    return@addListener
                }
                // Completion cancels the timeout, so the coordinator sees only one end to the
                // cycle.
                mainHandler.removeCallbacks(exposureSettleRunnable)
                // A failed or cancelled future counts as focus unsuccessful.
                val focusSuccessful = runCatching { future.get().isFocusSuccessful }
                    .getOrDefault(false)
                debugLog("CameraX 3A metering completed; focusSuccessful=$focusSuccessful")
                val update = exposureCoordinator.onMeteringCompleted(
                    timestampMs = SystemClock.uptimeMillis(),
                    successful = focusSuccessful,
                )
                executeExposureUpdate(update) {
                    startPendingRecordingIfReady(update)
                }
            },
            mainExecutor,
        )
    }

    private fun queryThreeACapabilities(cameraInfo: CameraInfo): ThreeACapabilities {
        // A null or failed characteristic read counts as no lock support.
        return runCatching {
            val camera2Info = Camera2CameraInfo.from(cameraInfo)
            ThreeACapabilities(
                aeLock = camera2Info.getCameraCharacteristic(
                    CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE,
                ) == true,
                awbLock = camera2Info.getCameraCharacteristic(
                    CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE,
                ) == true,
            )
        }.getOrElse { throwable ->
            debugLog("Camera2 3A lock capabilities are unavailable.", throwable)
            ThreeACapabilities()
        }
    }

    private fun setThreeALock(
        locked: Boolean,
        onApplied: (() -> Unit)? = null,
    ) {
        // With a camera bound, onApplied runs once: at once when no lock is supported or the
        // request throws, otherwise on the main executor after the future completes, success or
        // not; with no camera it never runs.
        val lockCamera = camera ?: return
        if (!threeACapabilities.aeLock && !threeACapabilities.awbLock) {
            debugLog(
                "3A ${if (locked) "lock" else "unlock"} skipped; device has no lock support.",
            )
            onApplied?.invoke()
            return
        }
        runCatching {
            val builder = CaptureRequestOptions.Builder()
            if (threeACapabilities.aeLock) {
                builder.setCaptureRequestOption(
                    CaptureRequest.CONTROL_AE_LOCK,
                    locked,
                )
            }
            if (threeACapabilities.awbLock) {
                builder.setCaptureRequestOption(
                    CaptureRequest.CONTROL_AWB_LOCK,
                    locked,
                )
            }
            val requestOptions = builder.build()
            val future = Camera2CameraControl.from(lockCamera.cameraControl)
                .addCaptureRequestOptions(requestOptions)
            future.addListener(
                {
                    runCatching { future.get() }
                        .onFailure { throwable ->
                            debugLog("Unable to apply Camera2 3A lock=$locked.", throwable)
                        }
                    onApplied?.invoke()
                },
                mainExecutor,
            )
            debugLog("Requested Camera2 3A lock=$locked")
        }.onFailure { throwable ->
            debugLog("Unable to request Camera2 3A lock=$locked.", throwable)
            onApplied?.invoke()
        }
    }

    private fun applyZoomRatio(ratio: Float) {
        val activeCamera = camera ?: return
        // Clamped again because the maximum may have changed since the ratio was requested.
        val zoom = ratio.coerceIn(1f, currentMaximumZoomRatio.coerceAtLeast(1f))
        activeCamera.cameraControl.setZoomRatio(zoom)
    }

    private fun availableCameraLenses(provider: ProcessCameraProvider): Set<CameraLens> {
        return try {
            buildSet {
                if (provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)) {
                    add(CameraLens.FRONT)
                }
                if (provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)) {
                    add(CameraLens.BACK)
                }
            }
        } catch (exception: CameraInfoUnavailableException) {
            // Rethrown as IllegalStateException so the callers' runCatching handlers report it
            // through onError.
            throw IllegalStateException("Unable to query camera availability.", exception)
        }
    }

    private fun selectCamera(
        provider: ProcessCameraProvider,
        requestedLens: CameraLens,
        availableLenses: Set<CameraLens> = availableCameraLenses(provider),
    ): CameraSelection {
        // Falls back to front, then back; e.g. BACK requested on a front-only device binds FRONT,
        // and capabilities report FRONT as active.
        val resolvedLens = when {
            requestedLens in availableLenses -> requestedLens
            CameraLens.FRONT in availableLenses -> CameraLens.FRONT
            CameraLens.BACK in availableLenses -> CameraLens.BACK
            else -> throw IllegalStateException("No compatible camera is available.")
        }
        val cameraSelector = when (resolvedLens) {
            CameraLens.FRONT -> CameraSelector.DEFAULT_FRONT_CAMERA
            CameraLens.BACK -> CameraSelector.DEFAULT_BACK_CAMERA
        }
        return CameraSelection(cameraSelector, resolvedLens)
    }

    private fun debugLog(message: String, throwable: Throwable? = null) {
        // Logs only in debug builds.
        if (!BuildConfig.DEBUG) {
            return
        }
        if (throwable == null) {
            Log.d(TAG, message)
        } else {
            Log.d(TAG, message, throwable)
        }
    }

    /**
     * The mutable configuration lets updateConfiguration change it in place; the stale-callback
     * checks compare sessions by identity (===).
     */
    private data class CameraSession(
        val lifecycleOwner: LifecycleOwner,
        val previewView: PreviewView,
        var configuration: CameraConfiguration,
        val onFrameAvailable: (ImageProxy, Boolean) -> Unit,
        val onCapabilitiesChanged: (CameraCapabilities) -> Unit,
        val onZoomStateChanged: (CameraZoomState) -> Unit,
        val onPreviewReadyChanged: (Boolean) -> Unit,
        val onError: (String) -> Unit,
    )

    /**
     * Immutable copy of the start arguments, held while a recording finishes.
     */
    private data class CameraStartRequest(
        val lifecycleOwner: LifecycleOwner,
        val previewView: PreviewView,
        val configuration: CameraConfiguration,
        val onFrameAvailable: (ImageProxy, Boolean) -> Unit,
        val onCapabilitiesChanged: (CameraCapabilities) -> Unit,
        val onZoomStateChanged: (CameraZoomState) -> Unit,
        val onPreviewReadyChanged: (Boolean) -> Unit,
        val onError: (String) -> Unit,
    )

    private data class CameraSelection(
        val selector: CameraSelector,
        val lens: CameraLens,
    )

    /**
     * Defaults of false mean no lock support, so setThreeALock skips the request.
     */
    private data class ThreeACapabilities(
        val aeLock: Boolean = false,
        val awbLock: Boolean = false,
    )

    private companion object {
        const val TAG = "CameraManager"
        const val EXPOSURE_SAMPLE_INTERVAL_MS = 200L
        /**
         * Equal to the coordinator's default settlingTimeoutMs.
         */
        const val EXPOSURE_SETTLE_TIMEOUT_MS = 1500L
        const val METERING_POINT_X = 0.5f
        const val METERING_POINT_Y = 0.42f
        const val METERING_POINT_SIZE = 0.42f
        const val METERING_AUTO_CANCEL_SECONDS = 2L
        const val CAMERA_STALL_THRESHOLD_MS = 5000L
        const val CAMERA_RECOVERY_COOLDOWN_MS = 12000L
        const val PREVIEW_TARGET_WIDTH = 1920
        const val PREVIEW_TARGET_HEIGHT = 1080
        const val ANALYSIS_TARGET_WIDTH = 640
        const val ANALYSIS_TARGET_HEIGHT = 480
        const val ZOOM_UPDATE_INTERVAL_MS = 33L
        const val USER_ZOOM_LIMIT = 5f
        /**
         * Finalize errors after which an output URI, if present, is reported as a saved take with
         * a warning.
         */
        val RECOVERABLE_FINALIZE_ERRORS = setOf(
            VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE,
            VideoRecordEvent.Finalize.ERROR_INSUFFICIENT_STORAGE,
            VideoRecordEvent.Finalize.ERROR_FILE_SIZE_LIMIT_REACHED,
            VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED,
        )
    }
}
