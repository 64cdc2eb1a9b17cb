/*
 * Holding progress rises from 0 toward 1 as the hold nears its threshold; Adjusting carries the
 * zoom direction.
 */
package com.melbelio.app.gesture

sealed interface ZoomGestureState {
    data object Idle : ZoomGestureState
    data class Holding(val progress: Float) : ZoomGestureState
    data class Adjusting(val direction: ZoomDirection) : ZoomGestureState
}
