/*
 * Keeps the camera screen's whole UI state in one MutableStateFlow of MainUiState and turns
 * camera, recorder, hand-tracking, clap and touch callbacks into new copies of it through
 * _uiState.update. Work for the camera layer is published as a captureCommand carrying a rising
 * id, and it stays pending until onCaptureCommandConsumed clears that exact id. Tracker callbacks
 * are moved to the main thread, then each frame passes through UiInteractionController and
 * ZoomGestureController before record, pause, lock and backdrop actions are dispatched. Settings
 * go to SharedPreferences, scripts go to TeleprompterScriptRepository, and the list of interactive
 * targets is rebuilt from measured positions on overlay and recording transitions and at the start
 * of each frame. Photo and safe-stop countdowns run as coroutines whose jobs are kept so they can
 * be cancelled.
 */
package com.melbelio.app.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.camera.core.ImageProxy
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melbelio.app.camera.CameraCapabilities
import com.melbelio.app.camera.CameraLens
import com.melbelio.app.camera.CameraZoomState
import com.melbelio.app.camera.CaptureMode
import com.melbelio.app.camera.VideoQuality
import com.melbelio.app.camera.VideoQualityPreference
import com.melbelio.app.gesture.GestureSensitivity
import com.melbelio.app.gesture.PinchRecognitionState
import com.melbelio.app.gesture.ZoomGestureController
import com.melbelio.app.gesture.ZoomGestureState
import com.melbelio.app.recording.CaptureCommand
import com.melbelio.app.recording.RecordingPhase
import com.melbelio.app.recording.RecordingSessionState
import com.melbelio.app.recording.RecordingStateMachine
import com.melbelio.app.recording.RecordingTransition
import com.melbelio.app.tracking.HandTracker
import com.melbelio.app.tracking.HandTrackingFrame
import com.melbelio.app.ui.interaction.HoverTarget
import com.melbelio.app.ui.interaction.InteractiveTarget
import com.melbelio.app.ui.interaction.InteractiveTargetRegistry
import com.melbelio.app.ui.interaction.TargetAction
import com.melbelio.app.ui.interaction.TargetActivation
import com.melbelio.app.ui.interaction.UiInteractionController
import com.melbelio.app.ui.interaction.targetsFor
import com.melbelio.app.ui.script.ScriptFileImporter
import com.melbelio.app.ui.script.TeleprompterScriptRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Tracker callbacks may arrive off the main thread, so each listener override shown here passes
 * through runOnMain before it touches state.
 */
class MainViewModel(application: Application) : AndroidViewModel(application), HandTracker.Listener {
    /**
     * One private preferences file holds the individual setting keys below and also backs the
     * script repository.
     */
    private val preferences = application.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * The tracker gets this view model as its listener, and onCleared closes it.
     */
    private val tracker = HandTracker(application.applicationContext, this)
    private val zoomGestureController = ZoomGestureController()
    /**
     * Starts with no targets. Measured targets are pushed in later with updateTargets, so gestures
     * cannot activate anything until layout reports positions.
     */
    private val interactionController = UiInteractionController(emptyList())
    /**
     * Holds the latest measured geometry of each on-screen control by id.
     * resolvedInteractionTargets keeps only those the current mode expects.
     */
    private val targetRegistry = InteractiveTargetRegistry()
    private val scriptFileImporter = ScriptFileImporter(application.applicationContext)
    private val scriptRepository = TeleprompterScriptRepository(preferences)
    /**
     * runOnMain uses this handler to post work to the main thread, and onCleared empties its
     * queue.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Loaded once so the initial state can seed the script fields. Later changes reload through
     * refreshScriptLibrary.
     */
    private val initialScriptLibrary = scriptRepository.load()

    /**
     * Volatile because runOnMain and processFrame can read it on threads other than the one where
     * onCleared sets it.
     */
    @Volatile private var cleared = false
    /**
     * Uptime of the last clap that was accepted. Claps that are rejected do not move it, so the
     * cooldown is measured from the last clap that actually toggled.
     */
    private var lastClapActionAtMs = 0L
    /**
     * Pre-incremented, so the first command id is 1. Each command gets a new id, which lets
     * onCaptureCommandConsumed clear only the command the camera layer actually handled.
     */
    private var nextCaptureCommandId = 0L
    /**
     * Pre-incremented when a recording starts, so each take gets a new id. onCaptureStartCancelled
     * carries the id into the IDLE state.
     */
    private var nextTakeId = 0L
    /**
     * Kept so a mode change, backgrounding or onCleared can cancel a running photo timer.
     */
    private var photoCountdownJob: Job? = null
    /**
     * Kept so a direct stop, finalization or onCleared can cancel an armed safe stop before it
     * issues its own Stop command.
     */
    private var stopCountdownJob: Job? = null

    /**
     * The initial values come from preferences, with these defaults: gestures on, clap control
     * off, auto-scroll on, normal speed and 30 sp text. The text size is clamped to 20..56, so a
     * stored 70 becomes 56. The backdrop always starts as NONE, and the tutorial shows until it
     * has been marked complete.
     */
    internal val _uiState = MutableStateFlow(
        MainUiState(
            airGesturesEnabled = preferences.getBoolean(KEY_GESTURES_ENABLED, true),
            clapControlEnabled = preferences.getBoolean(KEY_CLAP_CONTROL_ENABLED, false),
            gestureSensitivity = GestureSensitivity.fromPersistedName(
                preferences.getString(KEY_GESTURE_SENSITIVITY, null),
            ),
            selectedVideoQuality = preferences.enumValue(
                key = KEY_VIDEO_QUALITY,
                default = VideoQualityPreference.AUTO,
            ),
            scriptLibrary = initialScriptLibrary.scripts,
            selectedScriptId = initialScriptLibrary.selectedScriptId,
            scriptText = initialScriptLibrary.selectedScript?.text.orEmpty(),
            teleprompterTextSizeSp = preferences
                .getInt(KEY_TELEPROMPTER_TEXT_SIZE, 30)
                .coerceIn(
                    MIN_TELEPROMPTER_TEXT_SIZE_SP,
                    MAX_TELEPROMPTER_TEXT_SIZE_SP,
                ),
            teleprompterAutoScrollEnabled = preferences
                .getBoolean(KEY_TELEPROMPTER_AUTO_SCROLL, true),
            teleprompterScrollSpeed = preferences
                .enumValue(
                    key = KEY_TELEPROMPTER_SCROLL_SPEED,
                    default = TeleprompterScrollSpeed.NORMAL,
                ),
            selectedVirtualBackground = VirtualBackground.NONE,
            showTutorial = !preferences.getBoolean(KEY_TUTORIAL_COMPLETE, false),
        ),
    )
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    /**
     * Removing the stored backdrop keeps the NONE start consistent with preferences. The tracker
     * is then told the persisted sensitivity so it matches the initial state.
     */
    init {
        // Virtual backgrounds always start switched off.
        preferences.edit { remove(KEY_VIRTUAL_BACKGROUND) }
        tracker.setVirtualBackgroundEnabled(false)
        tracker.setGestureSensitivity(_uiState.value.gestureSensitivity)
    }

    /**
     * A denial leaves an error message. A grant clears any earlier error.
     */
    fun onPermissionResult(granted: Boolean) {
        _uiState.update {
            it.copy(
                hasCameraPermission = granted,
                errorMessage = if (granted) null else "Camera permission is required.",
            )
        }
    }

    /**
     * The message goes to both the status line and the error field, and the preview is marked not
     * ready.
     */
    fun onCameraError(message: String) {
        Log.e(TAG, message)
        _uiState.update {
            it.copy(
                previewReady = false,
                lastActionMessage = message,
                errorMessage = message,
            )
        }
    }

    /**
     * When the preview becomes ready, only the "Preparing camera" placeholder is replaced with
     * "Ready", so a more specific message already on screen survives. When it is lost, any
     * existing error stays and the placeholder returns.
     */
    fun onPreviewReadyChanged(ready: Boolean) {
        _uiState.update {
            val message =
                if (ready) {
                    if (it.lastActionMessage == "Preparing camera") "Ready" else it.lastActionMessage
                } else {
                    "Preparing camera"
                }
            it.copy(
                previewReady = ready,
                errorMessage = if (ready) null else it.errorMessage,
                lastActionMessage = message,
            )
        }
    }

    fun onCameraRecovered() {
        _uiState.update {
            it.copy(
                trackingLost = false,
                lastActionMessage = "Camera feed recovered",
            )
        }
    }

    /**
     * The maximum is floored at 1 so the coerceIn range below is never inverted, because coerceIn
     * throws when max is below min. AUTO maps to null, so it only ever reports "<applied> ready".
     * A request for 2160p on a device that resolves 1080p reports "<2160p label> unavailable ·
     * using <1080p label>".
     */
    fun onCameraCapabilitiesChanged(capabilities: CameraCapabilities) {
        _uiState.update {
            val maximumZoom = capabilities.maximumZoomRatio.coerceAtLeast(1f)
            val requested = it.selectedVideoQuality.toVideoQuality()
            val applied = capabilities.resolvedVideoQuality
            val actionMessage = when {
                requested != null && applied != null && requested != applied ->
                    "${requested.label} unavailable · using ${applied.label}"
                applied != null -> "${applied.label} ready"
                else -> it.lastActionMessage
            }
            it.copy(
                cameraCapabilities = capabilities,
                selectedCameraLens = capabilities.activeCameraLens,
                targetZoomRatio = it.targetZoomRatio.coerceIn(1f, maximumZoom),
                actualZoomRatio = it.actualZoomRatio.coerceIn(1f, maximumZoom),
                maximumZoomRatio = maximumZoom,
                lastActionMessage = actionMessage,
                errorMessage = null,
            )
        }
    }

    /**
     * The actual ratio is taken from the camera and clamped. The target is only clamped, not
     * replaced, so a gesture target still in flight survives. With a maximum of 5, a target of 7
     * becomes 5 and a target of 3 stays 3.
     */
    fun onCameraZoomStateChanged(zoomState: CameraZoomState) {
        _uiState.update {
            val maximumZoom = zoomState.maximumZoomRatio.coerceAtLeast(1f)
            val actualZoom = zoomState.zoomRatio.coerceIn(1f, maximumZoom)
            it.copy(
                targetZoomRatio = it.targetZoomRatio.coerceIn(1f, maximumZoom),
                actualZoomRatio = actualZoom,
                maximumZoomRatio = maximumZoom,
            )
        }
    }

    /**
     * Returns early when the stored entry is equal, so repeated layout passes with unchanged
     * geometry do not rebuild targets or push a new state.
     */
    fun onInteractiveTargetMeasured(target: InteractiveTarget) {
        val current = targetRegistry.snapshot().firstOrNull { it.id == target.id }
        if (current == target) return
        targetRegistry.register(target)
        _uiState.update { state ->
            val targets = resolvedInteractionTargets(state)
            interactionController.updateTargets(targets)
            state.copy(interactiveTargets = targets)
        }
    }

    /**
     * Both messages describe the same transition. The flag only says whether the microphone was
     * available.
     */
    fun onRecordingStarted(withAudio: Boolean = true) {
        applyRecordingTransition(
            transition = RecordingTransition.Started,
            message = if (withAudio) {
                "Recording"
            } else {
                "Recording without sound. Microphone access is off."
            },
        )
    }

    /**
     * The elapsed recording time is handed to the reducer with the transition.
     */
    fun onRecordingPaused(durationNanos: Long) {
        applyRecordingTransition(
            transition = RecordingTransition.Paused(durationNanos),
            message = "Recording paused",
        )
    }

    fun onRecordingResumed(durationNanos: Long) {
        applyRecordingTransition(
            transition = RecordingTransition.Resumed(durationNanos),
            message = "Recording resumed",
        )
    }

    /**
     * Status ticks only advance the session duration. They set no message and do not rebuild
     * targets, because they fire repeatedly.
     */
    fun onRecordingStatus(durationNanos: Long) {
        _uiState.update {
            it.copy(
                recording = RecordingStateMachine.reduce(
                    it.recording,
                    RecordingTransition.Status(durationNanos),
                ),
            )
        }
    }

    /**
     * The pending safe-stop job is cancelled first so it cannot send a Stop for a take that has
     * already ended.
     */
    fun onRecordingFinalized(
        errorMessage: String?,
        uri: Uri?,
        durationNanos: Long = 0L,
        warning: String? = null,
    ) {
        stopCountdownJob?.cancel()
        stopCountdownJob = null
        _uiState.update {
            val transitioned = RecordingStateMachine.reduce(
                it.recording,
                RecordingTransition.Finalized(
                    durationNanos = durationNanos,
                    outputUri = uri,
                    errorMessage = errorMessage,
                ),
            )
            // If the reducer rejects the transition, for example a duplicate finalize, nothing
            // changes. This means the teleprompter token is not bumped twice and the saved message
            // is not repeated.
            if (transitioned == it.recording) return@update it
            // Finishing a take re-enables gestures, drops the take's script snapshot and bumps the
            // teleprompter token. The message uses the error first, then the warning, then the
            // save location.
            val updated = it.copy(
                recording = transitioned,
                gestureCommandState = GestureCommandState.GESTURES_ENABLED,
                activeTakeScript = null,
                teleprompterResetToken = it.teleprompterResetToken + 1L,
                lastCaptureUri = uri ?: it.lastCaptureUri,
                lastCaptureIsVideo = if (uri != null) true else it.lastCaptureIsVideo,
                stopCountdownRemaining = null,
                lastActionMessage = errorMessage?.let { "Recording failed: $it" }
                    ?: warning
                    ?: "Video saved to $VIDEO_LOCATION_LABEL",
                errorMessage = errorMessage,
            )
            val targets = resolvedInteractionTargets(updated)
            interactionController.updateTargets(targets)
            updated.copy(interactiveTargets = targets)
        }
    }

    /**
     * Treated as a finalize with no output, so the same reducer rules and cleanup apply.
     */
    fun onRecordingFailed(message: String) {
        onRecordingFinalized(errorMessage = message, uri = null)
    }

    /**
     * Rolls back only while the session is still STARTING, returning to IDLE with the same take
     * id. In any other phase only the message is shown, so an active recording is never reset
     * here.
     */
    fun onCaptureStartCancelled(message: String) {
        _uiState.update {
            if (it.recording.phase != RecordingPhase.STARTING) {
                it.copy(lastActionMessage = message)
            } else {
                val cancelled = it.copy(
                    recording = RecordingSessionState(
                        phase = RecordingPhase.IDLE,
                        takeId = it.recording.takeId,
                    ),
                    activeTakeScript = null,
                    lastActionMessage = message,
                    errorMessage = null,
                )
                val targets = resolvedInteractionTargets(cancelled)
                interactionController.updateTargets(targets)
                cancelled.copy(interactiveTargets = targets)
            }
        }
    }

    /**
     * Reports the error without touching the recording session. The phase stays wherever the
     * reducer last put it.
     */
    fun onRecordingCommandError(message: String) {
        _uiState.update {
            it.copy(
                lastActionMessage = message,
                errorMessage = message,
            )
        }
    }

    /**
     * When the reducer rejects a transition, the state is left as it was. When it accepts one,
     * errors are cleared on both the session and the screen, and the targets are rebuilt because
     * the recording flag may have changed.
     */
    private fun applyRecordingTransition(
        transition: RecordingTransition,
        message: String,
    ) {
        _uiState.update { state ->
            val transitioned = RecordingStateMachine.reduce(state.recording, transition)
            if (transitioned == state.recording) return@update state
            val updated = state.copy(
                recording = transitioned.copy(errorMessage = null),
                lastActionMessage = message,
                errorMessage = null,
            )
            val targets = resolvedInteractionTargets(updated)
            interactionController.updateTargets(targets)
            updated.copy(interactiveTargets = targets)
        }
    }

    /**
     * Touch path: a tap during capture stops recording immediately.
     */
    fun onRecordToggle() {
        performRecordToggle(touchInitiated = true)
    }

    /**
     * Air path, shared by hand gestures and claps: a toggle during capture only arms the safe-stop
     * countdown.
     */
    private fun onAirRecordToggle() {
        performRecordToggle(touchInitiated = false)
    }

    /**
     * A photo-mode toggle starts the photo timer instead of recording. During capture, touch stops
     * at once and the air path arms a 5 second countdown. allowCancel is false there, so a second
     * air toggle while armed does nothing. Otherwise a Start command and a STARTING session are
     * published.
     */
    private fun performRecordToggle(touchInitiated: Boolean) {
        val state = _uiState.value
        if (!state.canTriggerCapture) return
        if (state.captureMode == CaptureMode.PHOTO) {
            beginPhotoCountdown()
            return
        }
        if (state.recording.isCaptureInProgress) {
            if (touchInitiated) {
                stopRecordingNow()
            } else {
                beginSafeStopCountdown(allowCancel = false)
            }
            return
        }
        // Both ids are incremented before the update so the command and the session carry fresh
        // values.
        val commandId = ++nextCaptureCommandId
        val takeId = ++nextTakeId
        _uiState.update {
            val command = CaptureCommand.Start(commandId)
            // The selected script is copied into activeTakeScript, so the take keeps the script it
            // started with even if the selection changes later.
            it.copy(
                recording = RecordingSessionState(
                    phase = RecordingPhase.STARTING,
                    takeId = takeId,
                ),
                captureCommand = command,
                activeTakeScript = it.selectedScript,
                lastActionMessage = "Starting recording…",
            )
        }
    }

    /**
     * The countdown is cancelled first so a direct stop wins over an armed one. The capture check
     * runs twice: outside the update so no command id is spent when idle, and inside it in case
     * the state changed in between.
     */
    private fun stopRecordingNow() {
        stopCountdownJob?.cancel()
        stopCountdownJob = null
        if (!_uiState.value.recording.isCaptureInProgress) return
        val commandId = ++nextCaptureCommandId
        _uiState.update { state ->
            if (!state.recording.isCaptureInProgress) return@update state
            state.copy(
                recording = RecordingStateMachine.reduce(
                    state.recording,
                    RecordingTransition.StopRequested,
                ),
                captureCommand = CaptureCommand.Stop(commandId),
                stopCountdownRemaining = null,
                lastActionMessage = "Stopping recording…",
            )
        }
    }

    /**
     * Ignored while a command is waiting to be consumed or a stop countdown is running, so one
     * command never overwrites another. Only ACTIVE and PAUSED produce a command. The phase itself
     * changes later, through onRecordingPaused or onRecordingResumed.
     */
    fun onPauseResumeToggle() {
        if (
            _uiState.value.captureCommand != null ||
            _uiState.value.stopCountdownRemaining != null
        ) {
            return
        }
        val command = when (_uiState.value.recording.phase) {
            RecordingPhase.ACTIVE -> CaptureCommand.Pause(++nextCaptureCommandId)
            RecordingPhase.PAUSED -> CaptureCommand.Resume(++nextCaptureCommandId)
            else -> return
        }
        _uiState.update { state ->
            state.copy(
                captureCommand = command,
                lastActionMessage = if (command is CaptureCommand.Pause) "Pausing…" else "Resuming…",
            )
        }
    }

    /**
     * Refused while captureBusy. Otherwise the photo timer is cancelled and every photo flag is
     * cleared, so nothing from the old mode can fire a capture in the new one.
     */
    fun onCaptureModeToggle() {
        if (_uiState.value.captureBusy) {
            _uiState.update {
                it.copy(lastActionMessage = "Finish this capture before changing mode")
            }
            return
        }
        photoCountdownJob?.cancel()
        _uiState.update {
            val nextMode = if (it.captureMode == CaptureMode.VIDEO) {
                CaptureMode.PHOTO
            } else {
                CaptureMode.VIDEO
            }
            it.copy(
                captureMode = nextMode,
                photoCountdownRemaining = null,
                pendingPhotoCapture = false,
                photoCaptureInProgress = false,
                lastActionMessage = if (nextMode == CaptureMode.PHOTO) {
                    "Photo mode ready"
                } else {
                    "Video mode ready"
                },
            )
        }
    }

    /**
     * require throws IllegalArgumentException for any value other than 3, 6 or 10. Outside photo
     * mode, or while busy, the call is silently ignored.
     */
    fun onPhotoTimerSelected(seconds: Int) {
        require(seconds in PHOTO_TIMER_OPTIONS)
        _uiState.update {
            if (it.captureMode != CaptureMode.PHOTO || it.captureBusy) return@update it
            it.copy(
                photoTimerSeconds = seconds,
                lastActionMessage = "$seconds second photo timer",
            )
        }
    }

    fun onClapControlEnabledChanged(enabled: Boolean) {
        preferences.edit { putBoolean(KEY_CLAP_CONTROL_ENABLED, enabled) }
        _uiState.update {
            it.copy(
                clapControlEnabled = enabled,
                lastActionMessage = if (enabled) {
                    "Clap to start and stop is on"
                } else {
                    "Clap to start and stop is off"
                },
            )
        }
    }

    /**
     * Three gates apply: clap control on, gesture commands accepted, and a 1500 ms cooldown. Claps
     * at uptimes 10000 and 11000 give a difference of 1000, so the second is dropped, while one at
     * 11600 passes. Claps use the air path, so a clap during recording arms the safe stop.
     */
    fun onClapDetected() {
        if (!_uiState.value.clapControlEnabled) return
        if (!_uiState.value.acceptsGestureCommands) return
        val now = SystemClock.uptimeMillis()
        if (now - lastClapActionAtMs < CLAP_ACTION_COOLDOWN_MS) return
        lastClapActionAtMs = now
        onAirRecordToggle()
    }

    fun onViewLastCaptureFailed() {
        _uiState.update {
            it.copy(lastActionMessage = "No app on this phone can open that file.")
        }
    }

    /**
     * The photo timer is cancelled and nulled here. The rest of the state reset is delegated to
     * afterCameraBackgrounded.
     */
    fun onCameraBackgrounded() {
        photoCountdownJob?.cancel()
        photoCountdownJob = null
        _uiState.update { state ->
            state.afterCameraBackgrounded()
        }
    }

    /**
     * Moves the photo from pending to in progress once the camera layer has taken the request, so
     * beginPhotoCountdown refuses a second timer meanwhile.
     */
    fun onPhotoCaptureConsumed() {
        _uiState.update {
            it.copy(
                pendingPhotoCapture = false,
                photoCaptureInProgress = true,
            )
        }
    }

    /**
     * Both photo flags are cleared whatever the outcome. A null uri keeps the previous capture and
     * its video flag.
     */
    fun onPhotoCaptureResult(errorMessage: String?, uri: Uri?) {
        _uiState.update {
            it.copy(
                pendingPhotoCapture = false,
                photoCaptureInProgress = false,
                lastCaptureUri = uri ?: it.lastCaptureUri,
                lastCaptureIsVideo = if (uri != null) false else it.lastCaptureIsVideo,
                lastActionMessage = errorMessage ?: "Photo saved to $PHOTO_LOCATION_LABEL",
                errorMessage = errorMessage,
            )
        }
    }

    /**
     * Acts only during capture. If a countdown is already armed, allowCancel decides whether this
     * call disarms it or is ignored. Otherwise remaining starts at 5, and the loop writes 5, 4, 3,
     * 2, 1, each followed by a one-second wait, so Stop is issued about 5 seconds after arming.
     */
    private fun beginSafeStopCountdown(allowCancel: Boolean) {
        val state = _uiState.value
        if (!state.recording.isCaptureInProgress) return
        if (state.stopCountdownRemaining != null) {
            if (allowCancel) {
                stopCountdownJob?.cancel()
                stopCountdownJob = null
                _uiState.update {
                    it.copy(stopCountdownRemaining = null, lastActionMessage = "Continuing recording")
                }
            }
            return
        }
        _uiState.update {
            it.copy(
                stopCountdownRemaining = SAFE_STOP_COUNTDOWN_SECONDS,
                lastActionMessage = "Stop armed",
            )
        }
        // Any earlier job is cancelled before it is replaced, so only one countdown can ever write
        // to the state.
        stopCountdownJob?.cancel()
        stopCountdownJob = viewModelScope.launch {
            for (remaining in SAFE_STOP_COUNTDOWN_SECONDS downTo 1) {
                _uiState.update {
                    // If capture ends during the countdown, for example through finalize, the
                    // ticks stop changing the state.
                    if (it.recording.isCaptureInProgress) {
                        it.copy(stopCountdownRemaining = remaining)
                    } else {
                        it
                    }
                }
                delay(1_000L)
            }
            // Checked again after the last delay. If the recording already ended, no Stop command
            // is sent and no command id is spent.
            _uiState.update { state ->
                if (!state.recording.isCaptureInProgress) {
                    return@update state
                }
                val commandId = ++nextCaptureCommandId
                state.copy(
                    recording = RecordingStateMachine.reduce(
                        state.recording,
                        RecordingTransition.StopRequested,
                    ),
                    captureCommand = CaptureCommand.Stop(commandId),
                    stopCountdownRemaining = null,
                    lastActionMessage = "Stopping recording…",
                )
            }
        }
    }

    /**
     * Refuses while a timer, a pending capture or a capture in progress exists, so each photo has
     * one countdown. The loop waits first and then writes remaining - 1. For 3 seconds that gives
     * 3, then 2 at 1 s, 1 at 2 s and 0 at 3 s, after which the value is nulled and
     * pendingPhotoCapture is raised.
     */
    private fun beginPhotoCountdown() {
        val state = _uiState.value
        if (
            state.captureMode != CaptureMode.PHOTO ||
            state.photoCountdownRemaining != null ||
            state.pendingPhotoCapture ||
            state.photoCaptureInProgress
        ) {
            return
        }
        val initialTimerSeconds = state.photoTimerSeconds
        _uiState.update {
            it.copy(
                photoCountdownRemaining = initialTimerSeconds,
                lastActionMessage = "Photo timer started",
            )
        }
        photoCountdownJob?.cancel()
        photoCountdownJob = viewModelScope.launch {
            for (remaining in initialTimerSeconds downTo 1) {
                delay(1_000L)
                _uiState.update {
                    // A null value means something else cleared the timer, such as a mode toggle.
                    // The tick then leaves it null instead of restarting it.
                    if (it.photoCountdownRemaining == null) {
                        it
                    } else {
                        it.copy(photoCountdownRemaining = remaining - 1)
                    }
                }
            }
            // The capture flag is raised only if the timer is still live, so a cancelled countdown
            // never triggers a photo.
            _uiState.update {
                if (it.photoCountdownRemaining == null) {
                    it
                } else {
                    it.copy(photoCountdownRemaining = null, pendingPhotoCapture = true)
                }
            }
        }
    }

    /**
     * Only a matching id clears the command. An acknowledgement for an older command cannot erase
     * a newer one that was published in the meantime.
     */
    fun onCaptureCommandConsumed(commandId: Long) {
        _uiState.update {
            if (it.captureCommand?.id == commandId) {
                it.copy(captureCommand = null)
            } else {
                it
            }
        }
    }

    /**
     * Closes the teleprompter if it is open. With no script text it opens the library instead of
     * showing an empty prompter, and otherwise it switches to script mode.
     */
    fun onTeleprompterToggle() {
        _uiState.update { state ->
            if (state.overlayMode == OverlayMode.SCRIPT) {
                transitionMode(state, OverlayMode.RECORD, "Teleprompter closed")
            } else if (state.scriptText.isBlank()) {
                state.copy(
                    showScriptLibrary = true,
                    scriptImportMessage = null,
                    lastActionMessage = "Choose or create a script",
                )
            } else {
                transitionMode(state, OverlayMode.SCRIPT, "Teleprompter ready")
            }
        }
    }

    /**
     * Ignored during capture. The id is checked against the repository, so a selection that no
     * longer exists falls back to opening the library.
     */
    fun onEditScript() {
        val state = _uiState.value
        if (state.recording.isCaptureInProgress) return
        val selectedScript = state.selectedScriptId?.let(scriptRepository::script)
        if (selectedScript == null) {
            _uiState.update {
                it.copy(
                    showScriptLibrary = true,
                    scriptImportMessage = null,
                )
            }
        } else {
            onEditScriptRequested(selectedScript.id)
        }
    }

    fun onScriptLibraryDismissed() {
        _uiState.update { it.copy(showScriptLibrary = false) }
    }

    /**
     * A null editingScriptId puts the editor in create mode. onScriptSaved reads it to choose
     * between create and update.
     */
    fun onNewScript() {
        if (_uiState.value.recording.isCaptureInProgress) return
        _uiState.update {
            it.copy(
                showScriptLibrary = false,
                showScriptEditor = true,
                editingScriptId = null,
                scriptEditorName = "",
                scriptEditorText = "",
                scriptImportMessage = null,
            )
        }
    }

    /**
     * Ignored during capture or when the id is unknown. The editor is filled from the stored
     * script, not from the UI copy.
     */
    fun onEditScriptRequested(scriptId: String) {
        if (_uiState.value.recording.isCaptureInProgress) return
        val script = scriptRepository.script(scriptId) ?: return
        _uiState.update {
            it.copy(
                showScriptLibrary = false,
                showScriptEditor = true,
                editingScriptId = script.id,
                scriptEditorName = script.name,
                scriptEditorText = script.text,
                scriptImportMessage = null,
            )
        }
    }

    /**
     * The teleprompter opens only when select returns a script, so passing null clears the
     * selection without opening it. A failure reports the exception message, or a generic one if
     * the message is null.
     */
    fun onScriptSelected(scriptId: String?) {
        if (_uiState.value.recording.isCaptureInProgress) return
        val result = runCatching {
            scriptRepository.select(scriptId)
        }
        if (result.isSuccess) {
            refreshScriptLibrary(showLibrary = false, openTeleprompter = result.getOrNull() != null)
        }
        result.exceptionOrNull()?.message?.let(::onScriptError)
            ?: run { result.exceptionOrNull()?.let { onScriptError("Could not select that script.") } }
    }

    /**
     * After a successful delete the library stays open so the user can pick another script.
     * refreshScriptLibrary closes script mode if the deleted script was the selected one.
     */
    fun onScriptDeleted(scriptId: String) {
        if (_uiState.value.recording.isCaptureInProgress) return
        val result = runCatching {
            scriptRepository.delete(scriptId)
        }
        if (result.isSuccess) {
            refreshScriptLibrary(showLibrary = true)
        }
        result.exceptionOrNull()?.let {
            onScriptError(it.message ?: "Could not delete that script.")
        }
    }

    // A failed script action leaves the camera state alone and reports on the status line.
    private fun onScriptError(message: String) {
        Log.e(TAG, message)
        _uiState.update { it.copy(lastActionMessage = message) }
    }

    /**
     * The editor opens straight away with a progress message, and the import runs in a coroutine.
     * Backticks are needed because import is a Kotlin keyword. Imported text only fills the
     * editor, so nothing is saved until onScriptSaved runs.
     */
    fun onScriptFileSelected(uri: Uri) {
        if (_uiState.value.recording.isCaptureInProgress) return
        _uiState.update {
            it.copy(
                showScriptEditor = true,
                scriptImportInProgress = true,
                scriptImportMessage = "Extracting script…",
            )
        }
        viewModelScope.launch {
            val result = runCatching {
                scriptFileImporter.`import`(uri)
            }
            result.getOrNull()?.let { importedScript ->
                _uiState.update {
                    it.copy(
                        showScriptEditor = true,
                        scriptImportInProgress = false,
                        scriptEditorName = it.scriptEditorName
                            .ifBlank {
                                // A name the user already typed wins. Otherwise "talk.v2.txt"
                                // becomes "talk.v2", and ".txt" becomes blank, which gives
                                // "Imported script".
                                importedScript.fileName
                                    .substringBeforeLast('.')
                                    .ifBlank { "Imported script" }
                            },
                        scriptEditorText = importedScript.text,
                        scriptImportMessage = "Imported ${importedScript.fileName}. " +
                            "Review it, then save.",
                        lastActionMessage = "Script imported",
                    )
                }
            }
            result.exceptionOrNull()?.let { throwable ->
                _uiState.update {
                    it.copy(
                        showScriptEditor = true,
                        scriptImportInProgress = false,
                        scriptImportMessage = throwable.message
                            ?: "The selected script could not be imported.",
                        lastActionMessage = "Script import failed",
                    )
                }
            }
        }
    }

    /**
     * editingScriptId decides between create and update. On success the library reloads and the
     * teleprompter opens if a script is selected. A failure keeps the editor open and shows the
     * message in its import line.
     */
    fun onScriptSaved(name: String, text: String) {
        if (_uiState.value.recording.isCaptureInProgress) return
        val current = _uiState.value
        val result = runCatching {
            if (current.editingScriptId == null) {
                scriptRepository.create(name = name, text = text)
            } else {
                scriptRepository.update(
                    id = current.editingScriptId,
                    name = name,
                    text = text,
                )
            }
        }
        if (result.isSuccess) {
            refreshScriptLibrary(showLibrary = false, openTeleprompter = true)
            _uiState.update {
                it.copy(
                    showScriptEditor = false,
                    editingScriptId = null,
                    scriptImportInProgress = false,
                    scriptImportMessage = null,
                    lastActionMessage = "Script saved",
                )
            }
        }
        result.exceptionOrNull()?.let { throwable ->
            _uiState.update {
                it.copy(scriptImportMessage = throwable.message ?: "Could not save script.")
            }
        }
    }

    /**
     * Cancelling the editor returns to the library and drops any import state.
     */
    fun onScriptEditorDismissed() {
        _uiState.update {
            it.copy(
                showScriptLibrary = true,
                showScriptEditor = false,
                editingScriptId = null,
                scriptImportInProgress = false,
                scriptImportMessage = null,
            )
        }
    }

    /**
     * Reloads from the repository so the UI mirrors stored data. If openTeleprompter is set and a
     * script is selected, script mode opens. If no script is selected while script mode is
     * showing, it falls back to record mode. Otherwise only the library fields change.
     */
    private fun refreshScriptLibrary(showLibrary: Boolean, openTeleprompter: Boolean = false) {
        val library = scriptRepository.load()
        val selectedScript = library.selectedScript
        _uiState.update { state ->
            val updated = state.copy(
                scriptLibrary = library.scripts,
                selectedScriptId = library.selectedScriptId,
                scriptText = selectedScript?.text.orEmpty(),
                showScriptLibrary = showLibrary,
            )
            when {
                openTeleprompter && selectedScript != null ->
                    transitionMode(updated, OverlayMode.SCRIPT, "${selectedScript.name} selected")
                selectedScript == null && updated.overlayMode == OverlayMode.SCRIPT ->
                    transitionMode(updated, OverlayMode.RECORD, "Recording without a script")
                else -> updated
            }
        }
    }

    /**
     * The stored value is clamped the same way as at startup, so 12 is saved as 20 and 80 as 56.
     */
    fun onTeleprompterTextSizeChanged(sizeSp: Int) {
        val clampedSize = sizeSp.coerceIn(
            MIN_TELEPROMPTER_TEXT_SIZE_SP,
            MAX_TELEPROMPTER_TEXT_SIZE_SP,
        )
        preferences.edit {
            putInt(KEY_TELEPROMPTER_TEXT_SIZE, clampedSize)
        }
        _uiState.update {
            it.copy(
                teleprompterTextSizeSp = clampedSize,
                lastActionMessage = "Script size ${clampedSize}sp",
            )
        }
    }

    fun onTeleprompterAutoScrollEnabledChanged(enabled: Boolean) {
        preferences.edit {
            putBoolean(KEY_TELEPROMPTER_AUTO_SCROLL, enabled)
        }
        _uiState.update {
            it.copy(
                teleprompterAutoScrollEnabled = enabled,
                lastActionMessage = if (enabled) {
                    "Script auto-scroll on"
                } else {
                    "Script auto-scroll paused"
                },
            )
        }
    }

    /**
     * The speed is stored by enum name, and enumValue reads it back with a fallback to NORMAL.
     */
    fun onTeleprompterScrollSpeedChanged(speed: TeleprompterScrollSpeed) {
        preferences.edit {
            putString(KEY_TELEPROMPTER_SCROLL_SPEED, speed.name)
        }
        _uiState.update {
            it.copy(
                teleprompterScrollSpeed = speed,
                lastActionMessage = "Script speed ${speed.label.lowercase()}",
            )
        }
    }

    /**
     * Bumping the counter produces a new state value even when nothing else changes.
     */
    fun onTeleprompterReset() {
        _uiState.update {
            it.copy(
                teleprompterResetToken = it.teleprompterResetToken + 1L,
                lastActionMessage = "Script reset to beginning",
            )
        }
    }

    /**
     * The zoom controller is reset at the current target and marked Idle, so the zoom gesture
     * restarts from the present ratio.
     */
    fun onSettingsOpen() {
        zoomGestureController.reset(_uiState.value.targetZoomRatio)
        _uiState.update {
            it.copy(
                showSettings = true,
                showBackgroundPicker = false,
                zoomGestureState = ZoomGestureState.Idle,
            )
        }
    }

    fun onSettingsDismissed() {
        _uiState.update { it.copy(showSettings = false) }
    }

    /**
     * The message is chosen from the old flag. Opening the picker always closes settings.
     */
    fun onBackgroundPickerToggle() {
        zoomGestureController.reset(_uiState.value.targetZoomRatio)
        _uiState.update {
            it.copy(
                showBackgroundPicker = !it.showBackgroundPicker,
                showSettings = false,
                zoomGestureState = ZoomGestureState.Idle,
                lastActionMessage = if (it.showBackgroundPicker) {
                    "Backdrops closed"
                } else {
                    "Choose a backdrop"
                },
            )
        }
    }

    fun onBackgroundPickerDismissed() {
        _uiState.update { it.copy(showBackgroundPicker = false) }
    }

    /**
     * The mask is cleared so a mask made for the previous backdrop is never paired with the new
     * one. The tracker computes masks only while a real backdrop is chosen.
     */
    fun onVirtualBackgroundSelected(background: VirtualBackground) {
        preferences.edit { putString(KEY_VIRTUAL_BACKGROUND, background.name) }
        tracker.setVirtualBackgroundEnabled(
            background != VirtualBackground.NONE,
        )
        _uiState.update {
            it.copy(
                selectedVirtualBackground = background,
                virtualBackgroundMask = null,
                showBackgroundPicker = false,
                lastActionMessage = when (background) {
                    VirtualBackground.NONE -> "Camera background restored"
                    else -> "${background.label} backdrop selected"
                },
            )
        }
    }

    /**
     * Disabling gestures hides the cursor and drops hover, and the zoom controller is reset at the
     * current target.
     */
    fun onGestureEnabledChanged(enabled: Boolean) {
        preferences.edit { putBoolean(KEY_GESTURES_ENABLED, enabled) }
        zoomGestureController.reset(_uiState.value.targetZoomRatio)
        _uiState.update {
            it.copy(
                airGesturesEnabled = enabled,
                cursorX = if (enabled) it.cursorX else null,
                cursorY = if (enabled) it.cursorY else null,
                hoveredTarget = HoverTarget.NONE,
                hoveredTargetId = null,
                zoomGestureState = ZoomGestureState.Idle,
                lastActionMessage = if (enabled) "Hand gestures enabled" else "Touch controls enabled",
            )
        }
    }

    /**
     * Acts only during capture while gestures are enabled. The zoom target is pinned to the actual
     * ratio so zoom stops where it is. The state passes through LOCKING and becomes LOCKED after
     * 80 ms, unless something changed it in the meantime.
     */
    fun onGestureLockRequested() {
        val state = _uiState.value
        if (
            !state.recording.isCaptureInProgress ||
            state.gestureCommandState != GestureCommandState.GESTURES_ENABLED
        ) {
            return
        }
        zoomGestureController.reset(state.actualZoomRatio)
        _uiState.update {
            it.copy(
                gestureCommandState = GestureCommandState.GESTURES_LOCKING,
                targetZoomRatio = it.actualZoomRatio,
                zoomGestureState = ZoomGestureState.Idle,
                hoveredTarget = HoverTarget.NONE,
                hoveredTargetId = null,
                cursorX = null,
                cursorY = null,
                lastActionMessage = "Gestures locked",
            )
        }
        viewModelScope.launch {
            delay(80L)
            _uiState.update {
                if (it.gestureCommandState == GestureCommandState.GESTURES_LOCKING) {
                    it.copy(gestureCommandState = GestureCommandState.GESTURES_LOCKED)
                } else {
                    it
                }
            }
        }
    }

    /**
     * Only LOCKED moves to REENABLING. Gestures come fully back in handleTrackingResult once a
     * frame reports an open pinch, so a pinch still held during the touch cannot fire a command.
     */
    fun onGestureUnlockTouched() {
        _uiState.update {
            if (it.gestureCommandState == GestureCommandState.GESTURES_LOCKED) {
                it.copy(
                    gestureCommandState = GestureCommandState.GESTURES_REENABLING,
                    lastActionMessage = "Release your pinch to enable gestures",
                )
            } else {
                it
            }
        }
    }

    /**
     * The tracker is updated together with the stored value and the state, so all three agree.
     */
    fun onSensitivityChanged(sensitivity: GestureSensitivity) {
        preferences.edit { putString(KEY_GESTURE_SENSITIVITY, sensitivity.name) }
        tracker.setGestureSensitivity(sensitivity)
        _uiState.update {
            it.copy(
                gestureSensitivity = sensitivity,
                lastActionMessage = "${sensitivity.label} gesture response",
            )
        }
    }

    /**
     * During capture the change is refused and nothing is persisted. Otherwise the preference is
     * written and the state updated.
     */
    fun onVideoQualityChanged(preference: VideoQualityPreference) {
        _uiState.update {
            if (it.captureBusy) {
                it.copy(lastActionMessage = "Finish this capture before changing quality")
            } else {
                preferences.edit { putString(KEY_VIDEO_QUALITY, preference.name) }
                it.copy(
                    selectedVideoQuality = preference,
                    lastActionMessage = "${preference.label} selected",
                )
            }
        }
    }

    /**
     * A switch is applied only when not busy and the lens is listed as available. It resets both
     * zoom ratios to 1.
     */
    fun onCameraLensChanged(lens: CameraLens) {
        _uiState.update {
            if (!it.captureBusy && lens in it.cameraCapabilities.availableCameraLenses) {
                it.copy(
                    selectedCameraLens = lens,
                    targetZoomRatio = 1f,
                    actualZoomRatio = 1f,
                    lastActionMessage = "Switching to ${lens.name.lowercase()} camera…",
                )
            } else {
                it.copy(lastActionMessage = "Finish this capture before switching camera")
            }
        }
    }

    /**
     * The ratio is clamped to 1..max, with max floored at 1. The controller is reset there so the
     * next pinch starts from the touched ratio, not an older gesture target.
     */
    fun onTouchZoomChanged(ratio: Float) {
        val state = _uiState.value
        val clampedRatio = ratio.coerceIn(1f, state.maximumZoomRatio.coerceAtLeast(1f))
        zoomGestureController.reset(clampedRatio)
        _uiState.update {
            it.copy(
                targetZoomRatio = clampedRatio,
                zoomGestureState = ZoomGestureState.Idle,
            )
        }
    }

    /**
     * Runs as two updates. The reset message replaces whatever message the zoom change left.
     */
    fun onResetZoom() {
        onTouchZoomChanged(1f)
        _uiState.update { it.copy(lastActionMessage = "Zoom reset to 1×") }
    }

    fun onTutorialDismissed() {
        preferences.edit { putBoolean(KEY_TUTORIAL_COMPLETE, true) }
        _uiState.update { it.copy(showTutorial = false) }
    }

    fun onTutorialReplay() {
        _uiState.update {
            it.copy(
                showSettings = false,
                showTutorial = true,
            )
        }
    }

    /**
     * Frames go to the tracker only while the view model is alive, the camera permission is
     * granted and air gestures are on. Otherwise the ImageProxy is closed here, because CameraX
     * stops delivering frames until each one is closed.
     */
    fun processFrame(imageProxy: ImageProxy, isFrontCamera: Boolean) {
        val state = _uiState.value
        if (!cleared && state.hasCameraPermission && state.airGesturesEnabled) {
            tracker.processFrame(imageProxy, isFrontCamera)
        } else {
            imageProxy.close()
        }
    }

    override fun onTrackingResult(frame: HandTrackingFrame) {
        runOnMain { handleTrackingResult(frame) }
    }

    /**
     * Runs inline on the main thread and posts otherwise. cleared is checked again inside the post
     * because onCleared may run before it executes.
     */
    private fun runOnMain(block: () -> Unit) {
        if (cleared) return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post {
                if (!cleared) block()
            }
        }
    }

    /**
     * Targets are refreshed from the frame's starting state. The cursor is withheld while tracking
     * is lost, and every input is masked when gesture commands are not accepted.
     * pinchClaimedByTarget is handed to the zoom controller so it knows whether the pinch started
     * on a control.
     */
    private fun handleTrackingResult(frame: HandTrackingFrame) {
        val initialState = _uiState.value
        interactionController.updateTargets(resolvedInteractionTargets(initialState))
        val gesturesAvailable = initialState.acceptsGestureCommands
        val interaction = interactionController.evaluate(
            cursor = frame.cursor.takeIf { gesturesAvailable && !frame.trackingLost },
            cursorVelocity = frame.cursorVelocity.takeIf { gesturesAvailable },
            pinchActive = gesturesAvailable && frame.pinchActive,
            timestampMs = frame.timestampMs,
            tapTriggered = gesturesAvailable && frame.tapTriggered,
        )

        val zoomOutput = zoomGestureController.update(
            timestampMs = frame.timestampMs,
            gesturesEnabled = gesturesAvailable,
            pinchActive = gesturesAvailable && frame.pinchActive,
            cursor = if (gesturesAvailable) frame.cursor else null,
            trackingLost = gesturesAvailable && frame.trackingLost,
            startedOnActionableTarget = interaction.pinchClaimedByTarget,
            currentRatio = initialState.targetZoomRatio,
            maximumRatio = initialState.maximumZoomRatio,
            sensitivity = initialState.gestureSensitivity,
            actualRatio = initialState.actualZoomRatio,
        )
        // Record, pause and lock are picked out here and run after the frame's update, so their
        // own reads of _uiState.value see this frame's state.
        val triggeredCaptureActivation = interaction.activation
            ?.takeIf { it.action == TargetAction.TOGGLE_RECORD }
        val triggeredPauseActivation = interaction.activation
            ?.takeIf { it.action == TargetAction.TOGGLE_PAUSE_RESUME }
        val triggeredLockActivation = interaction.activation
            ?.takeIf { it.action == TargetAction.LOCK_GESTURES }

        // The zoom controller's target is clamped again to the current maximum. Other activations
        // are applied to the copy through applyTargetActivation.
        _uiState.update { current ->
            var updated = current.copy(
                detectedHands = frame.hands.size,
                primaryHandedness = frame.hands.firstOrNull()?.handedness ?: "No hand",
                lastInferenceMs = frame.inferenceTimeMs,
                cursorX = if (gesturesAvailable) interaction.cursor?.x else null,
                cursorY = if (gesturesAvailable) interaction.cursor?.y else null,
                cursorVelocity = if (gesturesAvailable) frame.cursorVelocity else null,
                pinchActive = gesturesAvailable && frame.pinchActive,
                pinchConfidence = if (gesturesAvailable) frame.pinchConfidence else 0f,
                hoveredTargetId = if (gesturesAvailable) interaction.hoveredTargetId else null,
                hoveredTarget = if (gesturesAvailable) interaction.hoverTarget else HoverTarget.NONE,
                targetZoomRatio = zoomOutput.targetRatio
                    .coerceIn(1f, current.maximumZoomRatio.coerceAtLeast(1f)),
                zoomGestureState = zoomOutput.state,
                trackingLost = gesturesAvailable && frame.trackingLost,
                lastTapTimestampMs =
                    if (gesturesAvailable && interaction.activation != null) {
                        interaction.activation.timestampMs
                    } else {
                        current.lastTapTimestampMs
                    },
                frameTimestampMs = frame.timestampMs,
            )
            // Record, pause and lock activations are handled by their own calls below.
            interaction.activation
                ?.takeIf {
                    it.action != TargetAction.TOGGLE_RECORD &&
                        it.action != TargetAction.TOGGLE_PAUSE_RESUME &&
                        it.action != TargetAction.LOCK_GESTURES
                }
                ?.let { activation ->
                    updated = applyTargetActivation(updated, activation)
                }
            updated
        }

        if (triggeredCaptureActivation != null) {
            onAirRecordToggle()
        }
        if (triggeredPauseActivation != null) {
            onPauseResumeToggle()
        }
        if (triggeredLockActivation != null) {
            onGestureLockRequested()
        }
        // Crossing the arms cycles the backdrop; HandTracker reports each held pose once.
        if (gesturesAvailable && frame.airGestureToggleTriggered) {
            onVirtualBackgroundCycled(frame.timestampMs)
        }
        // Uses the command state from the start of the frame. The first frame that reports an open
        // hand while re-enabling restores gestures.
        if (
            initialState.gestureCommandState == GestureCommandState.GESTURES_REENABLING &&
            frame.pinchRecognitionState == PinchRecognitionState.OPEN
        ) {
            _uiState.update {
                it.copy(
                    gestureCommandState = GestureCommandState.GESTURES_ENABLED,
                    lastActionMessage = "Hand gestures enabled",
                )
            }
        }
    }

    override fun onVirtualBackgroundMask(mask: Bitmap?) {
        runOnMain { applyVirtualBackgroundMask(mask) }
    }

    /**
     * A mask that arrives after the backdrop was switched to NONE is dropped, so a stale cutout
     * does not reappear.
     */
    private fun applyVirtualBackgroundMask(mask: Bitmap?) {
        _uiState.update {
            if (it.selectedVirtualBackground == VirtualBackground.NONE) {
                it
            } else {
                it.copy(virtualBackgroundMask = mask)
            }
        }
    }

    /**
     * Moves to the next backdrop and wraps at the end: with four entries, index 3 goes back to 0.
     * The tracker, the preference and the state are all updated, and the tap time is recorded when
     * one is given.
     */
    private fun onVirtualBackgroundCycled(tapTimestampMs: Long?) {
        val current = _uiState.value.selectedVirtualBackground
        val backgrounds = VirtualBackground.entries
        val next = backgrounds[
            (backgrounds.indexOf(current) + 1) % backgrounds.size,
        ]
        preferences.edit {
            putString(KEY_VIRTUAL_BACKGROUND, next.name)
        }
        tracker.setVirtualBackgroundEnabled(
            next != VirtualBackground.NONE,
        )
        _uiState.update {
            it.copy(
                selectedVirtualBackground = next,
                virtualBackgroundMask = null,
                lastActionMessage = when (next) {
                    VirtualBackground.NONE -> "Camera background restored"
                    else -> "${next.label} backdrop selected"
                },
                lastTapTimestampMs = tapTimestampMs ?: it.lastTapTimestampMs,
            )
        }
    }

    override fun onTrackerError(message: String) {
        runOnMain { handleTrackerError(message) }
    }

    /**
     * Evaluating with no cursor and no pinch lets the interaction controller release any hover or
     * pinch; its result is discarded. Zoom is pinned to the actual ratio. A message that already
     * mentions "Touch controls" is shown as is, and any other gets the generic text.
     */
    private fun handleTrackerError(message: String) {
        interactionController.evaluate(
            cursor = null,
            cursorVelocity = null,
            pinchActive = false,
            timestampMs = SystemClock.uptimeMillis(),
        )
        zoomGestureController.reset(_uiState.value.actualZoomRatio)
        _uiState.update {
            it.copy(
                cursorX = null,
                cursorY = null,
                pinchActive = false,
                targetZoomRatio = it.actualZoomRatio,
                zoomGestureState = ZoomGestureState.Idle,
                trackingLost = true,
                lastActionMessage = if (message.contains("Touch controls")) {
                    message
                } else {
                    "Hand tracking unavailable. Touch controls still work."
                },
            )
        }
    }

    /**
     * cleared is set first so tracker callbacks that race with teardown are dropped. Then queued
     * main-thread posts are removed, the countdowns cancelled and the tracker closed, before the
     * base class clears.
     */
    override fun onCleared() {
        cleared = true
        mainHandler.removeCallbacksAndMessages(null)
        stopCountdownJob?.cancel()
        photoCountdownJob?.cancel()
        tracker.close()
        super.onCleared()
    }

    /**
     * Record, pause and lock only record which target fired and when, since their effects run
     * after the frame's update. The teleprompter branch follows onTeleprompterToggle, and script
     * editing is refused during capture.
     */
    private fun applyTargetActivation(
        state: MainUiState,
        activation: TargetActivation,
    ): MainUiState {
        return when (activation.action) {
            TargetAction.TOGGLE_RECORD -> {
                state.copy(
                    lastActivatedTargetId = activation.targetId,
                    lastUiActionTimestampMs = activation.timestampMs,
                )
            }
            TargetAction.TOGGLE_PAUSE_RESUME -> {
                state.copy(
                    lastActivatedTargetId = activation.targetId,
                    lastUiActionTimestampMs = activation.timestampMs,
                )
            }
            TargetAction.TOGGLE_TELEPROMPTER -> {
                if (state.overlayMode == OverlayMode.SCRIPT) {
                    transitionMode(state, OverlayMode.RECORD, "Teleprompter closed")
                } else if (state.scriptText.isBlank()) {
                    state.copy(
                        showScriptLibrary = true,
                        scriptImportMessage = null,
                        lastActivatedTargetId = activation.targetId,
                        lastUiActionTimestampMs = activation.timestampMs,
                        lastActionMessage = "Choose or create a script",
                    )
                } else {
                    transitionMode(state, OverlayMode.SCRIPT, "Teleprompter ready")
                }
            }
            TargetAction.OPEN_SETTINGS -> state.copy(
                showSettings = true,
                showBackgroundPicker = false,
                zoomGestureState = ZoomGestureState.Idle,
                lastActivatedTargetId = activation.targetId,
                lastUiActionTimestampMs = activation.timestampMs,
            )
            TargetAction.EDIT_SCRIPT -> if (state.recording.isCaptureInProgress) {
                state.copy(
                    lastActivatedTargetId = activation.targetId,
                    lastUiActionTimestampMs = activation.timestampMs,
                    lastActionMessage = "Stop recording before editing the script",
                )
            } else {
                state.copy(
                    showScriptLibrary = true,
                    scriptImportMessage = null,
                    lastActivatedTargetId = activation.targetId,
                    lastUiActionTimestampMs = activation.timestampMs,
                )
            }
            TargetAction.LOCK_GESTURES -> {
                state.copy(
                    lastActivatedTargetId = activation.targetId,
                    lastUiActionTimestampMs = activation.timestampMs,
                )
            }
        }
    }

    /**
     * Hover is cleared because the target set changes with the mode. The new targets are pushed to
     * the interaction controller and returned on the state; the caller decides when that state is
     * written.
     */
    private fun transitionMode(
        state: MainUiState,
        mode: OverlayMode,
        message: String,
    ): MainUiState {
        val baseState = state.copy(
            overlayMode = mode,
            hoveredTargetId = null,
            hoveredTarget = HoverTarget.NONE,
            lastActionMessage = message,
        )
        val updatedTargets = resolvedInteractionTargets(baseState)
        interactionController.updateTargets(updatedTargets)
        return baseState.copy(interactiveTargets = updatedTargets)
    }

    /**
     * The result keeps the order of the expected list, drops targets not measured yet, and uses
     * the expected action over the measured one. If record and pause are expected but only record
     * has been measured, the result is just record.
     */
    private fun resolvedInteractionTargets(state: MainUiState): List<InteractiveTarget> {
        val expected = targetsFor(state.overlayMode, state.isRecording)
        val measured = targetRegistry.snapshot()
            .associateBy { it.id }
        return expected.mapNotNull { target ->
            measured[target.id]?.copy(action = target.action)
        }
    }

    /**
     * A missing or unknown stored name gives the default. A renamed or removed constant therefore
     * falls back quietly, where valueOf would throw.
     */
    private inline fun <reified T : Enum<T>> SharedPreferences.enumValue(
        key: String,
        default: T,
    ): T {
        return getString(key, null)
            ?.let { stored -> enumValues<T>().firstOrNull { it.name == stored } }
            ?: default
    }

    /**
     * AUTO requests no specific quality, so it maps to null and no mismatch can be reported for
     * it.
     */
    private fun VideoQualityPreference.toVideoQuality(): VideoQuality? {
        return when (this) {
            VideoQualityPreference.AUTO -> null
            VideoQualityPreference.HD_720 -> VideoQuality.HD_720
            VideoQualityPreference.FHD_1080 -> VideoQuality.FHD_1080
            VideoQualityPreference.UHD_2160 -> VideoQuality.UHD_2160
        }
    }

    /**
     * Preference keys, limits and timings shared by the handlers above.
     */
    private companion object {
        const val TAG = "MainViewModel"
        const val PREFS_NAME = "melbelio_preferences"
        const val KEY_GESTURES_ENABLED = "gestures_enabled"
        const val KEY_CLAP_CONTROL_ENABLED = "clap_control_enabled"
        const val KEY_GESTURE_SENSITIVITY = "gesture_sensitivity"
        const val KEY_VIDEO_QUALITY = "video_quality"
        const val KEY_TELEPROMPTER_TEXT_SIZE =
            "teleprompter_text_size"
        const val KEY_TELEPROMPTER_AUTO_SCROLL =
            "teleprompter_auto_scroll"
        const val KEY_TELEPROMPTER_SCROLL_SPEED =
            "teleprompter_scroll_speed"
        const val KEY_VIRTUAL_BACKGROUND = "virtual_background"
        /**
         * The tutorial is shown until this key holds true.
         */
        const val KEY_TUTORIAL_COMPLETE = "zoom_tutorial_complete"
        const val MIN_TELEPROMPTER_TEXT_SIZE_SP = 20
        const val MAX_TELEPROMPTER_TEXT_SIZE_SP = 56
        /**
         * The minimum gap in milliseconds between two accepted clap toggles.
         */
        const val CLAP_ACTION_COOLDOWN_MS = 1_500L
        /**
         * Seconds between arming an air or clap stop and the Stop command.
         */
        const val SAFE_STOP_COUNTDOWN_SECONDS = 5
        val PHOTO_TIMER_OPTIONS = setOf(3, 6, 10)
        /**
         * On API 29 and later the message names the folder where the video was saved; on older
         * versions it only says the gallery.
         */
        val VIDEO_LOCATION_LABEL =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                "Movies/AirTake"
            } else {
                "your gallery"
            }
        val PHOTO_LOCATION_LABEL =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                "Pictures/AirTake"
            } else {
                "your gallery"
            }
    }
}
