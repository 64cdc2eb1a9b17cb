/*
 * Quality choices: AUTO plus 720p through 4K, each carrying a display label.
 */
package com.melbelio.app.camera

enum class VideoQualityPreference(val label: String) {
    AUTO("Auto · recommended"),
    HD_720("720p"),
    FHD_1080("1080p"),
    UHD_2160("4K")
}
