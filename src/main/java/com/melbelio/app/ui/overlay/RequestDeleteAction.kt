/*
 * Marks one script as awaiting delete confirmation by writing its id into the shared
 * pending-delete state.
 */
package com.melbelio.app.ui.overlay

import androidx.compose.runtime.MutableState

import com.melbelio.app.ui.script.TeleprompterScript

internal class RequestDeleteAction(
    private val script: TeleprompterScript,
    private val pendingDeleteIdState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        pendingDeleteIdState.value = script.id
    }
}
