/*
 * One interaction moment: optional cursor, hovered target id and category, optional activation,
 * and pinch ownership, which defaults to NONE.
 */
package com.melbelio.app.ui.interaction

import com.melbelio.app.tracking.CursorPosition

data class InteractionSnapshot(
    val cursor: CursorPosition?,
    val hoveredTargetId: String?,
    val hoverTarget: HoverTarget,
    val activation: TargetActivation?,
    val pinchClaimedByTarget: Boolean,
    val pinchOwner: PinchOwner = PinchOwner.NONE,
)
