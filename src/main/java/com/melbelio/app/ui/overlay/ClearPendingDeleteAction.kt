/*
 * Clears the pending-delete id, so no script is left awaiting delete confirmation.
 */
package com.melbelio.app.ui.overlay

import androidx.compose.runtime.MutableState

internal class ClearPendingDeleteAction(
    private val pendingDeleteIdState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        pendingDeleteIdState.value = null
    }
}
