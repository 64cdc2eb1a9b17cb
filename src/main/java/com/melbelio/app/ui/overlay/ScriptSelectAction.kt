/*
 * Binds onSelect to one script, so each call passes that script's id.
 */
package com.melbelio.app.ui.overlay

import com.melbelio.app.ui.script.TeleprompterScript

internal class ScriptSelectAction(
    private val onSelect: (String) -> Unit,
    private val script: TeleprompterScript,
) : () -> Unit {
    override fun invoke(): Unit = onSelect(script.id)
}
