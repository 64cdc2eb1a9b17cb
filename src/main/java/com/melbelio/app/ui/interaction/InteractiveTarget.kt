/*
 * One control: id, title, screen rectangle, the action it fires, and its hover category.
 */
package com.melbelio.app.ui.interaction

data class InteractiveTarget(
    val id: String,
    val title: String,
    val rect: NormalizedRect,
    val action: TargetAction,
    val hoverTarget: HoverTarget,
)
