/*
 * Photo capture outcome: saved with a possibly null Uri, or an error message.
 */
package com.melbelio.app.camera

import android.net.Uri

sealed class PhotoEvent {
    data class Saved(val uri: Uri?) : PhotoEvent()
    data class Error(val message: String) : PhotoEvent()
}
