/*
 * Video resolutions ordered from 480p up to 4K, each with a display label.
 */
package com.melbelio.app.camera

enum class VideoQuality(val label: String) {
    SD_480("480p"),
    HD_720("720p"),
    FHD_1080("1080p"),
    UHD_2160("4K")
}
