/*
 * Record of one activation: which target, its action, and when.
 */
package com.melbelio.app.ui.interaction

data class TargetActivation(
    val targetId: String,
    val action: TargetAction,
    val timestampMs: Long
)
