/*
 * Background choices, each pairing a full label and a short badge label with the drawable resource
 * for its artwork.
 */
package com.melbelio.app.ui

import com.melbelio.app.R

enum class VirtualBackground(
    val label: String,
    val shortLabel: String,
    val artworkRes: Int,
) {
    /**
     * 0 is never a valid Android resource id, so NONE carries no artwork.
     */
    NONE(label = "Camera", shortLabel = "OFF", artworkRes = 0),
    STUDIO(label = "Creator studio", shortLabel = "STUDIO", artworkRes = R.drawable.background_studio),
    NATURE(label = "Mountain lake", shortLabel = "NATURE", artworkRes = R.drawable.background_nature),
    PODCAST(label = "Podcast room", shortLabel = "PODCAST", artworkRes = R.drawable.background_podcast),
    LOFT(label = "Sunset loft", shortLabel = "LOFT", artworkRes = R.drawable.background_loft),
}
