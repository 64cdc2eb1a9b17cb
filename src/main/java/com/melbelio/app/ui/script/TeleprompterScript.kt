/*
 * One saved script: identifier, name, body text and two Long timestamps.
 */
package com.melbelio.app.ui.script

data class TeleprompterScript(
    val id: String,
    val name: String,
    val text: String,
    val createdAtMs: Long,
    val updatedAtMs: Long,
)
