/*
 * A pointer-input handler that calls onEditScript only on a long press; other taps are detected
 * but ignored.
 */
package com.melbelio.app.ui.overlay

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class TapEditPointerHandler(private val onEditScript: () -> Unit) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onLongPress = { onEditScript() })
    }
}
