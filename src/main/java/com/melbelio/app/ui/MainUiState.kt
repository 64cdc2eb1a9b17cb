/*
 * Holds one immutable snapshot of the main screen: camera permission and preview, capture and
 * recording progress, hand-tracking readings, zoom, teleprompter scripts and which overlays are
 * open. Changes are made by building a new instance with copy, as afterCameraBackgrounded does,
 * rather than by mutating fields. The computed properties at the end combine several fields into
 * single yes/no checks. Because they read the fields on each access, they always match the current
 * snapshot.
 */
package com.melbelio.app.ui

import android.graphics.Bitmap
import android.net.Uri
import com.melbelio.app.camera.CameraCapabilities
import com.melbelio.app.camera.CameraLens
import com.melbelio.app.camera.CaptureMode
import com.melbelio.app.camera.VideoQualityPreference
import com.melbelio.app.gesture.GestureSensitivity
import com.melbelio.app.gesture.ZoomGestureState
import com.melbelio.app.recording.CaptureCommand
import com.melbelio.app.recording.RecordingPhase
import com.melbelio.app.recording.RecordingSessionState
import com.melbelio.app.ui.interaction.HoverTarget
import com.melbelio.app.ui.interaction.InteractiveTarget
import com.melbelio.app.ui.interaction.targetsFor
import com.melbelio.app.ui.script.TeleprompterScript

/**
 * The default interactiveTargets list is built from OverlayMode.RECORD, the same value as the
 * default overlayMode, so a fresh state has targets that match its overlay.
 */
data class MainUiState(
    val hasCameraPermission: Boolean = false,
    val previewReady: Boolean = false,
    val overlayMode: OverlayMode = OverlayMode.RECORD,
    val airGesturesEnabled: Boolean = true,
    val clapControlEnabled: Boolean = false,
    val gestureSensitivity: GestureSensitivity = GestureSensitivity.MEDIUM,
    val selectedVideoQuality: VideoQualityPreference = VideoQualityPreference.AUTO,
    val selectedCameraLens: CameraLens = CameraLens.FRONT,
    val captureMode: CaptureMode = CaptureMode.VIDEO,
    val photoTimerSeconds: Int = 3,
    val photoCountdownRemaining: Int? = null,
    val pendingPhotoCapture: Boolean = false,
    val photoCaptureInProgress: Boolean = false,
    val stopCountdownRemaining: Int? = null,
    val recording: RecordingSessionState = RecordingSessionState(),
    val captureCommand: CaptureCommand? = null,
    val gestureCommandState: GestureCommandState = GestureCommandState.GESTURES_ENABLED,
    val cameraCapabilities: CameraCapabilities = CameraCapabilities(),
    val detectedHands: Int = 0,
    val primaryHandedness: String = "No hand",
    val lastInferenceMs: Long = 0L,
    val cursorX: Float? = null,
    val cursorY: Float? = null,
    val cursorVelocity: Float? = null,
    val pinchActive: Boolean = false,
    val pinchConfidence: Float = 0f,
    val hoveredTargetId: String? = null,
    val hoveredTarget: HoverTarget = HoverTarget.NONE,
    val interactiveTargets: List<InteractiveTarget> = targetsFor(OverlayMode.RECORD),
    val targetZoomRatio: Float = 1f,
    val actualZoomRatio: Float = 1f,
    val maximumZoomRatio: Float = 1f,
    val zoomGestureState: ZoomGestureState = ZoomGestureState.Idle,
    val trackingLost: Boolean = false,
    val lastTapTimestampMs: Long? = null,
    val frameTimestampMs: Long? = null,
    val scriptLibrary: List<TeleprompterScript> = emptyList(),
    val selectedScriptId: String? = null,
    val activeTakeScript: TeleprompterScript? = null,
    val teleprompterResetToken: Long = 0L,
    val scriptText: String = "",
    val teleprompterTextSizeSp: Int = 30,
    val teleprompterAutoScrollEnabled: Boolean = true,
    val teleprompterScrollSpeed: TeleprompterScrollSpeed = TeleprompterScrollSpeed.NORMAL,
    val selectedVirtualBackground: VirtualBackground = VirtualBackground.NONE,
    val virtualBackgroundMask: Bitmap? = null,
    val showBackgroundPicker: Boolean = false,
    val showScriptLibrary: Boolean = false,
    val showScriptEditor: Boolean = false,
    val editingScriptId: String? = null,
    val scriptEditorName: String = "",
    val scriptEditorText: String = "",
    val scriptImportInProgress: Boolean = false,
    val scriptImportMessage: String? = null,
    val showSettings: Boolean = false,
    val showTutorial: Boolean = true,
    val lastActionMessage: String = "Ready",
    val lastCaptureUri: Uri? = null,
    val lastCaptureIsVideo: Boolean = true,
    val lastActivatedTargetId: String? = null,
    val lastUiActionTimestampMs: Long? = null,
    val errorMessage: String? = null
) {
    /**
     * Drops the preview, cancels a running photo timer and resets a recording start
     * that was requested but not yet dispatched when the camera goes to the background.
     */
    fun afterCameraBackgrounded(): MainUiState {
        // A Start command that is still queued while the phase is STARTING means the recorder has
        // not yet acted on it. Only this case resets the recording session and clears the active
        // take script. A Start command in any other phase leaves the session untouched.
        val undispatchedStart = captureCommand is CaptureCommand.Start &&
            recording.phase == RecordingPhase.STARTING
        // All expressions inside copy read the receiver's old values. The message below therefore
        // sees the countdown and pending flag as they were before they are cleared here.
        return copy(
            previewReady = false,
            photoCountdownRemaining = null,
            pendingPhotoCapture = false,
            recording = if (undispatchedStart) {
                // Only takeId carries over into the fresh session. Every other session field
                // returns to its default.
                RecordingSessionState(takeId = recording.takeId)
            } else {
                recording
            },
            captureCommand = null,
            activeTakeScript = if (undispatchedStart) null else activeTakeScript,
            lastActionMessage = when {
                // Branch order sets priority. If a photo countdown and an undispatched start are
                // both present, the photo-timer message is shown.
                photoCountdownRemaining != null ->
                    "Photo timer cancelled because the camera closed"
                pendingPhotoCapture -> "Photo timer cancelled because the camera closed"
                undispatchedStart ->
                    "Recording start cancelled because the camera closed"
                else -> lastActionMessage
            }
        )
    }

    // STARTING and STOPPING do not count as recording; only ACTIVE and PAUSED do.
    val isRecording: Boolean
        get() = recording.phase == RecordingPhase.ACTIVE ||
            recording.phase == RecordingPhase.PAUSED

    // Allows a trigger only when no command is queued, the recording is not in a transition, and
    // no photo countdown or capture is underway. It also needs either a running recording or a
    // ready preview. For example, with phase ACTIVE and previewReady false, this still returns
    // true, so a recording can be stopped without a preview.
    val canTriggerCapture: Boolean
        get() = captureCommand == null &&
            recording.phase != RecordingPhase.STARTING &&
            recording.phase != RecordingPhase.STOPPING &&
            photoCountdownRemaining == null &&
            !pendingPhotoCapture &&
            !photoCaptureInProgress &&
            (isRecording || previewReady)

    // Unlike canTriggerCapture, this ignores captureCommand and previewReady. It only reports work
    // already in progress.
    val captureBusy: Boolean
        get() = recording.isCaptureInProgress ||
            photoCountdownRemaining != null ||
            pendingPhotoCapture ||
            photoCaptureInProgress

    /**
     * Auto-scroll follows the recording session's own advance state.
     */
    val teleprompterAutoScrollActive: Boolean
        get() = recording.teleprompterShouldAdvance

    // Returns null when selectedScriptId is null or matches no script. If several scripts share an
    // id, the first in library order is returned.
    val selectedScript: TeleprompterScript?
        get() = scriptLibrary.firstOrNull { it.id == selectedScriptId }

    // Gestures are accepted only while the preview is ready, gestures are switched on and enabled,
    // the tutorial is dismissed, and none of the settings, background picker, script library or
    // script editor overlays is open. Any single failing condition makes this false.
    val acceptsGestureCommands: Boolean
        get() = airGesturesEnabled &&
            previewReady &&
            gestureCommandState == GestureCommandState.GESTURES_ENABLED &&
            !showTutorial &&
            !showSettings &&
            !showBackgroundPicker &&
            !showScriptLibrary &&
            !showScriptEditor
}
