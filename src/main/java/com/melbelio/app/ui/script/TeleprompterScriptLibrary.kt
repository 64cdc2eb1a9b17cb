/*
 * Holds scripts and an optional selected id; selectedScript is the first script whose id matches
 * that id, or null.
 */
package com.melbelio.app.ui.script

data class TeleprompterScriptLibrary(
    val scripts: List<TeleprompterScript> = emptyList(),
    val selectedScriptId: String? = null,
) {
    val selectedScript: TeleprompterScript?
        get() = scripts.find { it.id == selectedScriptId }
}
