/*
 * Binds onEdit to one script, so each call passes that script's id.
 */
package com.melbelio.app.ui.overlay

import com.melbelio.app.ui.script.TeleprompterScript

internal class ScriptEditAction(
    private val onEdit: (String) -> Unit,
    private val script: TeleprompterScript,
) : () -> Unit {
    override fun invoke(): Unit = onEdit(script.id)
}
