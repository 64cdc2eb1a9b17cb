/*
 * The five stages the pinch recognizer moves through, from open hand to confirmed pinch and back.
 */
package com.melbelio.app.gesture

enum class PinchRecognitionState {
    OPEN,
    CANDIDATE,
    PINCHED,
    RELEASING,
    WAITING_FOR_RELEASE,
}
