/*
 * Two overlay modes; targetsFor picks the on-screen target set for each.
 */
package com.melbelio.app.ui

enum class OverlayMode {
    RECORD,
    SCRIPT,
}
