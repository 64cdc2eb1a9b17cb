/*
 * Exposes VideoQualityPreference's label as one shared property-reference object, whose get reads
 * label from the given instance.
 */
package com.melbelio.app.ui.overlay

import com.melbelio.app.camera.VideoQualityPreference
import kotlin.jvm.internal.PropertyReference1Impl

internal object VideoQualityPreferenceLabel : PropertyReference1Impl(
        VideoQualityPreference::class.java,
        "label",
        "getLabel()Ljava/lang/String;",
        0
    ) {
    override fun get(receiver: Any?): Any? {
        // The cast throws on null or on a receiver of another type rather than returning null.
        return (receiver as VideoQualityPreference).label
    }
}
