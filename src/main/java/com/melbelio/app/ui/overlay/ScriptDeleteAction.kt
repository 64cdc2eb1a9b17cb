/*
 * Confirms deletion of one script: it first clears the pending-delete id so no script stays
 * awaiting confirmation, then passes that script's id to onDelete.
 */
package com.melbelio.app.ui.overlay

import androidx.compose.runtime.MutableState

import com.melbelio.app.ui.script.TeleprompterScript

internal class ScriptDeleteAction(
    private val onDelete: (String) -> Unit,
    private val script: TeleprompterScript,
    private val pendingDeleteIdState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        pendingDeleteIdState.value = null
        onDelete(script.id)
    }
}
